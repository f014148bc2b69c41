/*
 * Builds a rounded toast-style panel showing a title and a message, taking the background, title
 * and message colours from the guide configuration with the layout's colour resources passed in as
 * the default ids.
 */
package app.faceverify;

import app.face.model.ConfigUtils;
import app.face.model.DeviceUtils;
import app.view.ViewUtils;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.veldavan.face.verify.R;

public final class PermissionToastView extends RelativeLayout
{

    public PermissionToastView(Context context, String title, String msg)
    {
        super(context, null);
        // Inflated straight into this RelativeLayout, so the lookups below search its new
        // children.
        LayoutInflater.from(context).inflate(R.layout.pelsafen_permission_toast, this);
        RelativeLayout rlBg = findViewById(R.id.pelsafen_permission_toast_bg);
        // Each view is null-checked, so a layout lacking one of these ids still builds without
        // failing.
        if (rlBg != null)
        {
            rlBg.setBackgroundColor(ConfigUtils.guideConfig.getPermissionToastBgColor(getContext(), R.color.pelsafen_permission_toast_bg));
            // A 12 dp corner radius is converted to pixels for the device density.
            ViewUtils.setCornerRadius(rlBg, DeviceUtils.dpToPx(context, 12F));
        }
        TextView tvTitle = findViewById(R.id.pelsafen_permission_toast_title);
        TextView tvMsg = findViewById(R.id.pelsafen_permission_toast_msg);
        if (tvTitle != null)
        {
            tvTitle.setTextColor(ConfigUtils.guideConfig.getPermissionToastTitleColor(getContext(), R.color.pelsafen_permission_toast_title));
            tvTitle.setText(title);
        }
        if (tvMsg != null)
        {
            tvMsg.setTextColor(ConfigUtils.guideConfig.getPermissionToastMsgColor(getContext(), R.color.pelsafen_permission_toast_msg));
            tvMsg.setText(msg);
        }
    }
}
