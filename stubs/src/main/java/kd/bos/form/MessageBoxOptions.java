// Stand-in for the host platform's API: the buttons of a confirm box.
package kd.bos.form;

public enum MessageBoxOptions {
    OKCancel
}
