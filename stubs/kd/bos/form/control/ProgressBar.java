// Stand-in for the host platform's ProgressBar: once started, each tick (standin.Host.tick) asks
// its listeners for the progress and shows what they set.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;

public class ProgressBar extends Control {

    private final List<ProgresssListener> listeners = new ArrayList<>();
    private boolean started;
    private int percent;
    private String text;

    public void addProgressListener(ProgresssListener listener) {
        listeners.add(listener);
    }

    public void start() {
        started = true;
    }

    public void stop() {
        started = false;
    }

    public boolean isStarted() {
        return started;
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }

    public int getPercent() {
        return percent;
    }

    public String getText() {
        return text;
    }

    /** One poll of the bar: nothing happens once it is stopped. */
    public void tick() {
        if (!started) {
            return;
        }
        ProgressEvent event = new ProgressEvent(this);
        for (ProgresssListener listener : new ArrayList<>(listeners)) {
            listener.onProgress(event);
        }
        percent = event.getProgress();
        text = event.getText();
    }
}
