// Stand-in for wandersnail's commons library, written from its callers in this project.
package cn.wandersnail.commons.base.entity;

/**
 * A value with a checked state, for lists that show a choice.
 */
public class CheckableItem<T> {
    protected T data;
    protected boolean checked;

    public CheckableItem() {
    }

    public CheckableItem(T data) {
        this.data = data;
    }

    public CheckableItem(T data, boolean checked) {
        this.data = data;
        this.checked = checked;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    public boolean isChecked() {
        return checked;
    }

    /**
     * The same state as {@link #isChecked()}, for callers that read it as {@code checked}.
     */
    public boolean getChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
