// Stand-in for the host platform's UploadListener: hears a control's uploads.
package kd.bos.form.control.events;

public interface UploadListener {

    void upload(UploadEvent event);
}
