package app.face.model;

import android.text.TextUtils;

import com.veldavan.face.log.RecordService;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.List;

import okhttp3.Dns;

public final class HostResolver implements Dns {
    private String host;

    public HostResolver(String host) {
        this.host = host;
    }

    /**
     * With host set, hostname is ignored and only the first address of host is returned. Any failure is
     * recorded and yields null, not an empty list.
     */
    @Override
    public final List<InetAddress> lookup(String hostname) {
        try {
            if (!TextUtils.isEmpty(host)) {
                // 指定了host时，直接解析该host
                return Arrays.asList(InetAddress.getByName(host));
            } else {
                return Dns.SYSTEM.lookup(hostname);
            }
        } catch (Throwable e) {
            RecordService.getInstance().recordException(e);
        }
        return null;
    }
}
