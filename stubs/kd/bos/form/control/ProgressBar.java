// Stand-in for the host platform's ProgressBar: started and stopped by plug-ins; each tick (asked
// by the example or a test) fires onProgress to its listeners and keeps what they set.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;

public class ProgressBar extends Control {

    private final List<ProgresssListener> listeners = new ArrayList<>();
    private boolean running;
    private int percent;
    private String text;

    public void addProgressListener(ProgresssListener listener) {
        listeners.add(listener);
    }

    public void start() {
        running = true;
    }

    public void stop() {
        running = false;
    }

    public boolean isRunning() {
        return running;
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }

    public void setPercent(int percent, String text) {
        this.percent = percent;
        this.text = text;
    }

    public int getPercent() {
        return percent;
    }

    public String getText() {
        return text;
    }

    /** One tick of the running bar. */
    public void tick() {
        if (!running) {
            return;
        }
        ProgressEvent event = new ProgressEvent(this);
        event.setProgress(percent);
        event.setText(text);
        for (ProgresssListener listener : new ArrayList<>(listeners)) {
            listener.onProgress(event);
        }
        percent = event.getProgress();
        text = event.getText();
    }
}
