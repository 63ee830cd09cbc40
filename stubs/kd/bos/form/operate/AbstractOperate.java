// Stand-in for the host platform: the operation being run (source of BeforeDoOperationEventArgs).
package kd.bos.form.operate;

public abstract class AbstractOperate {
    private final String operateKey;

    protected AbstractOperate(String operateKey) {
        this.operateKey = operateKey;
    }

    public String getOperateKey() {
        return operateKey;
    }
}
