/*
 * A timer task that shows a PartDownloader's progress, read through its static accessors, as a
 * percentage label and value on that part's gauge.
 */
package multix;

import java.util.TimerTask;

/* Отображает прогресс потока PartDownloader на его полоске */
final class ProgressUpdater extends TimerTask {
	private final PartDownloader part;
	ProgressUpdater(PartDownloader part) {
		super();
		this.part = part;
	}
	public final void run() {
		// Multiplying by 100L keeps the product in long: 16384 of 65536 bytes gives 25.
		int percent = (int)(PartDownloader.getBytesDone(part) * 100L / PartDownloader.getTotalLength(part));
		PartDownloader.getProgressGauge(part).setLabel(
				percent + " % (" +
				PartDownloader.getBytesDone(part) + " из " +
				PartDownloader.getTotalLength(part) + " Б)");
		PartDownloader.getProgressGauge(part).setValue(percent);
	}
}
