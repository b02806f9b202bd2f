// Stand-in for the host platform's API: told of an attachment panel's uploads and removals.
package kd.bos.form.control.events;

public interface UploadListener {
}
