// Stand-in for the platform's ProgressBar: while started, each tick asks its listeners for the progress.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.logging.LogFactory;

public class ProgressBar extends Control {
    private final List<ProgresssListener> listeners = new ArrayList<>();
    private boolean running;
    private int progress;

    public ProgressBar(String key) {
        super(key);
    }

    public void addProgressListener(ProgresssListener listener) {
        listeners.add(listener);
    }

    public void start() {
        running = true;
        LogFactory.getLog(ProgressBar.class).info("progress bar {} started", key);
    }

    public void stop() {
        running = false;
        LogFactory.getLog(ProgressBar.class).info("progress bar {} stopped at {}", key, progress);
    }

    // Host side: one poll of the page; only a started bar asks its listeners.
    public int tick() {
        if (running) {
            ProgressEvent e = new ProgressEvent(this, progress);
            for (ProgresssListener listener : new ArrayList<>(listeners)) {
                listener.onProgress(e);
            }
            progress = e.getProgress();
        }
        return progress;
    }

    public boolean isRunning() {
        return running;
    }
}
