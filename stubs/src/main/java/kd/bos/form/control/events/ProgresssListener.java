// Stand-in for the platform's ProgresssListener: polled on each progress bar tick.
package kd.bos.form.control.events;

public interface ProgresssListener {
    void onProgress(ProgressEvent e);
}
