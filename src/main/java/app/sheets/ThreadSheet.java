package app.sheets;

import android.widget.TextView;

/**
 * Bottom sheet with one inbox thread's media (endpoint "thread") in a three-column grid, shown
 * like ProfileSheet. A tap opens the whole list in MediaActivity as stories. The public fields are
 * set by InboxSheet before the sheet is shown.
 */
public class ThreadSheet extends ProfileSheet {

    public String threadId;
    public String name;

    public ThreadSheet() {
        endpoint = "thread";
        idKey = "thread_id";
        listKey = "messages";
        type = "story";
    }

    public static ThreadSheet newInstance() {
        return new ThreadSheet();
    }

    @Override
    String id() {
        return threadId;
    }

    @Override
    void bindHeader(TextView nameText, TextView usernameText) {
        nameText.setText(name);
        usernameText.setText(username);
    }
}
