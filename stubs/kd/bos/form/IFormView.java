/*
 * Stand-in for the host platform's form view (kd.bos, not served): keeps the forms it was asked to
 * show, for the host to read.
 */
package kd.bos.form;

import java.util.ArrayList;
import java.util.List;

public class IFormView {

    private final List<FormShowParameter> shownForms = new ArrayList<>();

    public void showForm(FormShowParameter parameter) {
        shownForms.add(parameter);
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }
}
