// Stand-in for the host platform's API: an operation issued on a form view.
package kd.bos.form.operate;

public class FormOperate extends AbstractOperate {

    public FormOperate(String operateKey, String operateName) {
        super(operateKey, operateName);
    }
}
