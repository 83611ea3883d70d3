package multix;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Stack;
import java.util.Timer;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Gauge;

public final class PartDownloader extends Thread {
    private MultiJet jet;
    private int partIndex;
    private int bufferSize;
    private long totalLength;
    private long bytesDone;
    private String url;
    private String fileName;
    private Gauge progressGauge;
    private Stack pendingRanges;
    private volatile boolean cancelled;

    public PartDownloader(String url, int bufferSize, int partIndex, long startByte, long endByte, String fileName, Gauge progressGauge, MultiJet jet) {
        this.url = url;
        this.bufferSize = bufferSize;
        this.partIndex = partIndex;
        this.fileName = fileName;
        this.progressGauge = progressGauge;
        this.jet = jet;

        pendingRanges = new Stack();
        pendingRanges.push(new ByteRange(startByte, endByte));
    }

    public final void run() {
        HttpConnection httpConnection;
        InputStream input;
        OutputStream output;
        FileConnection fileConnection;

        try {
            // Each part writes to its own file, fileName plus ".part" and the index. An existing
            // file is emptied so no stale bytes stay past the new data.
            if ((fileConnection = (FileConnection) Connector.open("file:///" + fileName + ".part" + partIndex)).exists()) {
                fileConnection.truncate(0L);
            } else {
                fileConnection.create();
            }

            while (!this.pendingRanges.empty()) {
                ByteRange notYetDownloaded = (ByteRange) this.pendingRanges.pop();
                input = (httpConnection = MultiJet.getConnection(url, "GET", notYetDownloaded.start, notYetDownloaded.end)).openInputStream();
                output = fileConnection.openOutputStream();
                totalLength = httpConnection.getLength();

                // bytesDone is reset for each range. The timer samples it every second, starting
                // after one second.
                bytesDone = 0L;
                Timer progressTimer;
                (progressTimer = new Timer()).scheduleAtFixedRate(new ProgressUpdater(this), 1000L, 1000L);

                try {
                    copyStream(input, output);
                } catch (IOException e) {
                    input.close();
                    output.close();
                    httpConnection.close();

                    // After "Отмена" the part ends through the error report, without a resume.
                    if (cancelled) {
                        progressTimer.cancel();
                        fileConnection.close();
                        throw e;
                    }
                    // Status 2 is reported before the resume attempt. The end of run reports 0 on
                    // success and 1 on an uncaught IOException.
                    jet.jetFinished(partIndex, 2, "\u0421\u043e\u0435\u0434\u0438\u043d\u0435\u043d\u0438\u0435 \u0440\u0430\u0437\u043e\u0440\u0432\u0430\u043d\u043e. \u041f\u0440\u043e\u0431\u0443\u044e \u0432\u043e\u0441\u0441\u0442\u0430\u043d\u043e\u0432\u0438\u0442\u044c...");

                    // resume a little before the end of what was written, to overwrite a possibly broken tail
                    long resumePos;
                    // Worked example: a 50000-byte part file resumes at 39760 and requests from
                    // start+39760, so its last 10240 bytes are fetched again and overwritten.
                    // Files under 10240 bytes restart from 0.
                    if ((resumePos = fileConnection.fileSize() - 10240L) < 0L) {
                        resumePos = 0L;
                    }
                    // Setting bytesDone to the resume offset keeps the copy loop's bound against
                    // the unchanged totalLength correct, because only totalLength - resumePos
                    // bytes remain.
                    bytesDone = resumePos;

                    try {
                        input = (httpConnection = MultiJet.getConnection(url, "GET", notYetDownloaded.start + resumePos, notYetDownloaded.end)).openInputStream();
                        output = fileConnection.openOutputStream(resumePos);

                        copyStream(input, output);
                    } catch (IOException resumeError) {
                        // A failed resume ends the part: stop its timer and close what is still open.
                        progressTimer.cancel();
                        input.close();
                        output.close();
                        httpConnection.close();
                        fileConnection.close();
                        throw resumeError;
                    }
                }

                this.progressGauge.setLabel("100 %");
                this.progressGauge.setValue(100);

                progressTimer.cancel();

                input.close();
                output.close();
                httpConnection.close();
            }

            fileConnection.close();
            this.jet.jetFinished(this.partIndex, 0, null);
        } catch (IOException e) {
            this.jet.jetFinished(this.partIndex, 1, e.getMessage());
        }

    }

    private void copyStream(InputStream input, OutputStream output) throws IOException {
        System.gc();
        byte[] buffer = new byte[bufferSize];

        int bytesRead;
        // The copy stops at the response length rather than at end of stream. A stream that ends
        // early throws IOException, which sends the part into the resume path. A response without
        // a length (-1) is copied to the end of the stream.
        while (this.totalLength < 0 || this.bytesDone < this.totalLength) {
            if (cancelled) {
                throw new IOException("Загрузка отменена");
            }
            if ((bytesRead = input.read(buffer)) == -1) {
                if (this.totalLength < 0) break;
                throw new IOException("\u0411\u043e\u043b\u044c\u0448\u0435 \u043d\u0435\u0442 \u0434\u0430\u043d\u043d\u044b\u0445 \u0432 \u0431\u0443\u0444\u0435\u0440\u0435. \u0410 \u0432\u0435\u0434\u044c \u0434\u043e\u043b\u0436\u043d\u044b \u0431\u044b\u0442\u044c...");
            }

            output.write(buffer, 0, bytesRead);
            this.bytesDone += bytesRead;
        }
    }

    // CLDC has no isInterrupted(), so the interrupt that "Отмена" sends is noted here; a blocking
    // read does not end on it, and the copy loop checks the flag after each buffer.
    public void interrupt() {
        cancelled = true;
        super.interrupt();
    }

    static long getBytesDone(PartDownloader downloader) {
        return downloader.bytesDone;
    }

    static long getTotalLength(PartDownloader downloader) {
        return downloader.totalLength;
    }

    static Gauge getProgressGauge(PartDownloader downloader) {
        return downloader.progressGauge;
    }
}
