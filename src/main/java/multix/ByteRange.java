/*
 * Holds a start and end byte offset as two mutable longs.
 */
package multix;

final class ByteRange {
	long start;
	long end;
	ByteRange(long s, long e) {
		start=s;end=e;
	}
}
