/*
 * Stand-in for the host platform's form plug-in base (kd.bos, not served).
 */
package kd.bos.form.plugin;

import kd.bos.form.IFormView;

public abstract class AbstractFormPlugin {

    private final IFormView view = new IFormView();

    public IFormView getView() {
        return view;
    }
}
