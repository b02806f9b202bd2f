// Stand-in for the host platform's API: the button the user chose in a confirm box.
package kd.bos.form;

public enum MessageBoxResult {
    Yes,
    Cancel
}
