// Stand-in for the host platform's Image: a picture (its url), which may also take uploads; an
// upload (standin.Host.upload) tells the upload listeners the files' urls.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;

public class Image extends Control {

    private final List<UploadListener> uploadListeners = new ArrayList<>();
    private String url;

    public void addUploadListener(UploadListener listener) {
        uploadListeners.add(listener);
    }

    public void upload(Object[] urls) {
        UploadEvent event = new UploadEvent(this, urls);
        for (UploadListener listener : new ArrayList<>(uploadListeners)) {
            listener.upload(event);
        }
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
