/*
 * Calls a set of app classes in one pass and prints a line for each result, which MediaTest
 * checks. Parcelable entries go through entry, which compares each with an equal copy and a
 * changed copy and prints the size it writes to a Parcel. A picture frame is laid out as
 * big-endian bytes, read back, compared and written to an artwork sink. After that, the MediaStore
 * flag helpers, a directory helper, the WebView package lookup, a device profile and the consumer
 * adapter each print a line.
 */
package start;

import android.content.pm.PackageInfo;
import android.os.Parcel;
import android.os.Parcelable;
import androidx.core.util.Consumer;
import app.callback.CallbackValue;
import app.callback.ConsumerAdapter;
import app.device.ConfigBase;
import app.device.DeviceProfile;
import app.device.WebViewInfo;
import app.media.FileUtilsKt;
import app.media.MediaTypeFlags;
import app.media.VideoInfo;
import app.model.UrlItem;
import app.tag.PictureFrame;
import data.DataReader;
import java.io.File;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import media.metadata.MdtaMetadata;
import media.metadata.MotionPhotoMetadata;
import media.metadata.SlowMotionMetadata;
import media.metadata.SvcTemporalMetadata;
import mediaformat.MetadataWriter;
import org.robolectric.shadows.ShadowWebView;

/** README example: "!Media" calls the metadata entries, the MediaStore helpers, the device info and the consumer adapter. */
public final class Media implements Step {
    @Override
    public void run(App app, String args) throws Exception {
        PrintStream out = app.out;
        // Metadata entries: two equal ones and one with a changed field.
        entry(out, new MdtaMetadata("com.android.version", new byte[] {1, 2}, 1, 0),
                new MdtaMetadata("com.android.version", new byte[] {1, 2}, 1, 0),
                new MdtaMetadata("com.android.version", new byte[] {1, 3}, 1, 0));
        // Two segments that meet at 100 are accepted, as MediaTest also checks; only overlap or
        // reverse order is refused.
        entry(out, new SlowMotionMetadata(Arrays.asList(new SlowMotionMetadata.Segment(0, 100, 4), new SlowMotionMetadata.Segment(100, 200, 8))),
                new SlowMotionMetadata(Arrays.asList(new SlowMotionMetadata.Segment(0, 100, 4), new SlowMotionMetadata.Segment(100, 200, 8))),
                new SlowMotionMetadata(Collections.singletonList(new SlowMotionMetadata.Segment(0, 100, 4))));
        entry(out, new MotionPhotoMetadata(0, 1000, 0, 1000, 5000), new MotionPhotoMetadata(0, 1000, 0, 1000, 5000),
                new MotionPhotoMetadata(0, 1000, 0, 1000, 6000));
        // The changed entry differs only in its first argument, 120 instead of 240.
        entry(out, new SvcTemporalMetadata(240f, 4), new SvcTemporalMetadata(240f, 4), new SvcTemporalMetadata(120f, 4));
        entry(out, new UrlItem("WXXX", "home", "https://example.org/"), new UrlItem("WXXX", "home", "https://example.org/"),
                new UrlItem("WXXX", "home", "https://example.org/about"));
        // Segments 0–100 and 50–150 overlap; the IllegalArgumentException is caught and printed so
        // the step goes on.
        try {
            new SlowMotionMetadata(Arrays.asList(new SlowMotionMetadata.Segment(0, 100, 4), new SlowMotionMetadata.Segment(50, 150, 4)));
        } catch (IllegalArgumentException e) {
            out.println("overlapping segments: " + e);
        }
        // A picture frame read from bytes: type, MIME type, description, width, height, depth, colours, data.
        byte[] mime = "image/png".getBytes(StandardCharsets.US_ASCII);
        byte[] description = "Cover".getBytes(StandardCharsets.UTF_8);
        ByteBuffer bytes = ByteBuffer.allocate(40 + mime.length + description.length);
        // Ints are written big-endian: type 3, MIME length, MIME bytes, description length,
        // description bytes, width 2, height 1, depth 24, colours 0, then the data length 4
        // followed by the four data bytes.
        bytes.putInt(3).putInt(mime.length).put(mime).putInt(description.length).put(description)
                .putInt(2).putInt(1).putInt(24).putInt(0).putInt(4).put(new byte[] {9, 8, 7, 6});
        // read starts at the first byte of the backing array.
        PictureFrame picture = PictureFrame.read(new DataReader(bytes.array()));
        out.println(picture + ", type " + picture.pictureType + ", " + picture.width + "x" + picture.height
                + ", data " + Arrays.toString(picture.data));
        // The changed frame differs only in its description, Back instead of Cover, and reuses the
        // data array that was read.
        entry(out, picture, PictureFrame.read(new DataReader(bytes.array())),
                new PictureFrame(3, "image/png", "Back", 2, 1, 24, 0, picture.data));
        MetadataWriter.ByteSink sink = new MetadataWriter.ByteSink();
        picture.writeTo(sink);
        // MediaTest expects type 3 and the data [9, 8, 7, 6] read above to come back here.
        out.println("artwork: type " + sink.artworkDataType + ", " + Arrays.toString(sink.artworkData));
        // MediaStore helpers.
        for (int flags : new int[] {1, 5, 7}) {
            // MediaTest checks that 5 gives the two media_type clauses 1 and 2 joined by OR.
            out.println("describeTypes(" + flags + "): " + MediaTypeFlags.INSTANCE.describeTypes(flags));
        }
        out.println("flags 6: bit1 " + MediaTypeFlags.INSTANCE.hasBit1(6) + ", bit2 " + MediaTypeFlags.INSTANCE.hasBit2(6)
                + ", bit4 " + MediaTypeFlags.INSTANCE.hasBit4(6));
        // media/2024 does not exist in the cache dir beforehand, and the next lines report whether
        // ensureParentDir made it.
        File clip = new File(app.application.getCacheDir(), "media/2024/clip.mp4");
        FileUtilsKt.ensureParentDir(clip.getPath());
        out.println("parent of clip.mp4 exists: " + clip.getParentFile().isDirectory());
        out.println(new VideoInfo(1920, 1080, null));
        // Device info: the device has a WebView provider installed.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.android.webview";
        webView.versionName = "120.0.6099.43";
        // The package is set on Robolectric's WebView shadow first, so getPackageInfo has
        // something to report.
        ShadowWebView.setCurrentWebViewPackage(webView);
        PackageInfo info = WebViewInfo.getPackageInfo();
        out.println("WebView: " + info.packageName + " " + info.versionName);
        // An anonymous ConfigBase with nothing overridden is enough for the profile to count one
        // setting.
        DeviceProfile profile = new DeviceProfile("phone", new ConfigBase[] {new ConfigBase() {}});
        out.println("profile " + profile.getName() + ": " + profile.getSettings().length + " setting");
        // Consumer adapter.
        Consumer<Object> consumer = new ConsumerAdapter(value -> out.println("received: " + value.value));
        consumer.accept(new CallbackValue("done"));
    }

    /**
     * Prints one line per entry: equals and hashCode against the equal copy, then against the
     * changed copy, then the bytes written to a Parcel; MediaTest counts lines where the first
     * pair is true and the second false.
     */
    private static void entry(PrintStream out, Parcelable entry, Parcelable same, Parcelable changed) {
        Parcel parcel = Parcel.obtain();
        entry.writeToParcel(parcel, 0);
        out.println(entry + ": equal " + entry.equals(same) + ", same hash " + (entry.hashCode() == same.hashCode())
                + "; changed: equal " + entry.equals(changed) + ", same hash " + (entry.hashCode() == changed.hashCode())
                + "; parcel " + parcel.dataSize() + " bytes");
        // Returns the Parcel to its pool once its size has been read.
        parcel.recycle();
    }
}
