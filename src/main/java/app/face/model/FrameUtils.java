/*
 * Converts camera frames into bitmaps and picks a power-of-two decode sample size. decodeYuvFrame
 * goes from NV21 bytes to JPEG, then to a Bitmap, then to a rotated Bitmap. extractBuffers
 * collects the raw color buffers of a frame list.
 */
package app.face.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;

import app.camera.CameraData;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

/**
 * 颜色帧处理工具类
 * 包含帧提取、采样计算、YUV转Bitmap等功能
 */
public final class FrameUtils {

    /**
     * 计算采样率
     */
    public static int sampleSize(BitmapFactory.Options opt, int w, int h) {
        int h0 = opt.outHeight;
        int w0 = opt.outWidth;
        int s = 1;
        // opt must already hold the source size. s doubles while both halved dimensions divided by
        // s stay at or above the target. For source 4000x3000 and target 1000x750, the halves 2000
        // and 1500 pass at s=1 and s=2 and fail at s=4, giving 4 and a decoded 1000x750.
        if (h0 > h || w0 > w) {
            int halfH = h0 / 2;
            int halfW = w0 / 2;
            while (halfH / s >= h && halfW / s >= w) {
                s *= 2;
            }
        }
        return s;
    }

    /**
     * 颜色帧数据转换为Bitmap
     * 将YUV格式的颜色帧数据转换为Bitmap格式
     *
     * @param colorData 颜色帧数据
     * @return Bitmap对象，如果转换失败则返回null
     */
    public static Bitmap decodeYuvFrame(CameraData colorData) {
        // 检查输入参数
        if (colorData == null) {
            return null;
        }
        
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        Bitmap result = null;
        try {
            // 获取ByteBuffer的底层byte数组
            byte[] yuvBytes = colorData.colorBuffer.array();
            
            // 使用YuvImage将NV21格式的YUV数据转换为JPEG
            YuvImage yuvImage = new YuvImage(
                    yuvBytes,
                    ImageFormat.NV21,
                    colorData.previewWidth,
                    colorData.previewHeight,
                    null
            );
              
            // 创建矩形区域用于压缩
            Rect rect = new Rect(0, 0, colorData.previewWidth, colorData.previewHeight);
            
            // 压缩为JPEG格式
            yuvImage.compressToJpeg(rect, 100, baos);
            
            // 从ByteArrayOutputStream获取字节数据并解码为Bitmap
            byte[] jpegBytes = baos.toByteArray();
            Bitmap bitmap = BitmapFactory.decodeByteArray(jpegBytes, 0, jpegBytes.length);
            
            // 处理方向旋转
            if (bitmap != null) {
                // 创建矩阵用于旋转Bitmap
                Matrix matrix = new Matrix();
                // Rotates by the degrees stored in previewFormat.
                matrix.setRotate(colorData.previewFormat);
                
                // 旋转Bitmap
                result = Bitmap.createBitmap(
                        bitmap,
                        0, 0,
                        bitmap.getWidth(),
                        bitmap.getHeight(),
                        matrix,
                        false
                );
                
                // 释放原始Bitmap内存
                if (bitmap != result && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            }
        } catch (Throwable e) {
            // 捕获所有可能的异常
            result = null;
        } finally {
            // 确保资源被释放
            DataUtils.closeOutput(baos);
        }
        return result;
    }

    /**
     * 从CameraData列表中提取ByteBuffer列表
     * 
     * @param colorFrames CameraData列表
     * @return ByteBuffer列表
     */
    public static java.util.ArrayList<ByteBuffer> extractBuffers(
            java.util.List<CameraData> colorFrames) {
        // A null list gives an empty list rather than null.
        if (colorFrames == null) {
            return new java.util.ArrayList<>();
        }
        
        java.util.ArrayList<ByteBuffer> buffers = new java.util.ArrayList<>();
        // The returned list holds the same ByteBuffer objects, not copies. A null frame throws and
        // is skipped, while a null colorBuffer is added as null.
        for (CameraData frame : colorFrames) {
            try {
                buffers.add(frame.colorBuffer);
            } catch (Throwable e) {
                // 跳过无效数据
            }
        }
        return buffers;
    }
}
