package start;

import android.app.AlertDialog;

/** "!Dialog ok|cancel": the user presses a button of the dialog on screen. */
public class Dialog implements Step {
    @Override
    public void run(App app, String args) throws Exception {
        AlertDialog dialog = FaceSession.shownDialog();
        if (dialog == null) throw new IllegalStateException("no dialog is shown");
        dialog.getButton(args.equals("cancel") ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_POSITIVE).performClick();
        FaceSession.settle(app);
    }
}
