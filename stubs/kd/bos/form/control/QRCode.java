// Stand-in for the host platform's QRCode control: shows the text it is given as a QR code.
package kd.bos.form.control;

public class QRCode extends Control {

    private String url;

    public void setUrl(String url) {
        this.url = url;
    }
}
