// Stand-in for the platform's CustomControl: keeps each payload sent to the front-end control.
package kd.bos.ext.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

public class CustomControl extends Control {
    private final List<Object> sent = new ArrayList<>();

    public CustomControl(String key) {
        super(key);
    }

    public void setData(Object data) {
        sent.add(data);
    }

    // the last payload, or null
    public Object getData() {
        return sent.isEmpty() ? null : sent.get(sent.size() - 1);
    }

    public List<Object> getSent() {
        return sent;
    }
}
