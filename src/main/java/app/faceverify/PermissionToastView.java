package app.faceverify;

import app.face.model.ConfigUtils;
import app.face.model.DeviceUtils;
import app.view.ViewUtils;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

public final class PermissionToastView extends RelativeLayout
{

    /**
     * Each view is styled only if the inflated layout contains it. A missing view is skipped
     * rather than failing.
     */
    public PermissionToastView(Context context, String title, String msg)
    {
        super(context, null);
        LayoutInflater.from(context).inflate(2131427335, this);
        RelativeLayout rlBg = (RelativeLayout)findViewById(2131296393);
        if (rlBg != null)
        {
            rlBg.setBackgroundColor(ConfigUtils.guideConfig.getPermissionToastBgColor(getContext(), 2131099673));
            // The radius is 12 dp converted to pixels, e.g. 36 px at density 3.
            ViewUtils.setCornerRadius(rlBg, DeviceUtils.dpToPx(context, 12F));
        }
        TextView tvTitle = (TextView)findViewById(2131296443);
        TextView tvMsg = (TextView)findViewById(2131296440);
        if (tvTitle != null)
        {
            tvTitle.setTextColor(ConfigUtils.guideConfig.getPermissionToastTitleColor(getContext(), 2131099675));
            tvTitle.setText(title);
        }
        if (tvMsg != null)
        {
            tvMsg.setTextColor(ConfigUtils.guideConfig.getPermissionToastMsgColor(getContext(), 2131099674));
            tvMsg.setText(msg);
        }
    }
}
