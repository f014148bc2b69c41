/*
 * Declares the camera operations that CameraSurfaceView runs on its camera thread. They cover
 * setup and release, camera and preview start and stop, the frame listener, raw Camera parameters,
 * sizes and rotation, the region of interest, color-to-depth point mapping and mirroring.
 */
package app.camera;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import com.veldavan.face.config.DeviceSetting;

public interface CameraInterface {
    //相机初始化
    void initCamera(Context context, boolean enableColor, boolean enableDepth, DeviceSetting deviceSetting);
    //获取相机参数
    CameraParams getCameraParams();
    //释放相机资源
    void releaseCamera();
    //开启预览
    void startPreview(SurfaceHolder holder, float previewRatio, int width, int height);
    //停止预览
    void stopPreview();
    //设置回调
    void setCallback(PreviewListener listener);
    //开启相机
    void startCamera();
    /**
     * CameraSurfaceView calls this when its surface is destroyed, before clearing the listener and
     * releasing the camera.
     */
    void stopCamera();
    //获取相机角度
    int getCameraViewRotation();
    //获取预览宽
    int getPreviewWidth();
    //获取预览高
    int getPreviewHeight();
    //获取相机原生对象
    Camera getCamera();
    //获取相机参数
    Camera.Parameters getCamParams();
    //设置相机参数
    void setCamParams(Camera.Parameters params);
    //获取感兴趣区域
    Rect getROI();
    //获取图像宽
    int getColorWidth();
    //获取图像高
    int getColorHeight();
    //获取深度宽
    int getDepthWidth();
    //获取深度高
    int getDepthHeight();
    //颜色坐标转深度坐标
    PointF colorToDepth(PointF point);
    //是否是镜像
    boolean isMirror();
}
