/*
 * A plain getter/setter bean for one stored row. It does no checks, so every value comes back
 * exactly as it was set.
 */
package cn.jpush.android.data;

/** One row of {@link MessageStore}: a local notification, how often it is still due, its state and times. */
public final class MessageRecord {
    private long id;
    private int count;
    private int state;
    private int delnt;
    private String content;
    private long broadcastTime;
    /**
     * Both times hold whatever the caller passes in; this class never reads the clock itself.
     */
    private long createTime;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setDelnt(int delnt) {
        this.delnt = delnt;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public long getBroadcastTime() {
        return broadcastTime;
    }

    public void setBroadcastTime(long broadcastTime) {
        this.broadcastTime = broadcastTime;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }
}
