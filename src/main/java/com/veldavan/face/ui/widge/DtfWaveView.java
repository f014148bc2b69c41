/*
 * Draws a filled two-layer water wave clipped to a rectangle, oval or circle. The sine texture is
 * baked once into a bitmap shader when the view gets a nonzero size, or when the colors change on
 * an already measured view. onDraw never redraws the curves; it only scales and shifts that shader
 * by the amplitude, wavelength, water level and shift ratios read from XML attributes. The bitmap
 * is always drawn with default ratios, so the configured values take effect only through the
 * shader matrix.
 */
package com.veldavan.face.ui.widge;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.veldavan.face.verify.R;

/**
 * 波浪控件
 */
public class DtfWaveView extends View {

    /**
     * Both defaults are semi-transparent white; the back layer uses the lower alpha, so it shows
     * fainter than the front one.
     */
    public static final int defaultBehindWaveColor = Color.parseColor("#28" + "FFFFFF");// 波浪背后阴影的颜色
    public static final int defaultFrontWaveColor = Color.parseColor("#3C" + "FFFFFF");// 波浪正面的颜色
    /**
     * In onDraw, 1 selects a rectangle, 2 an oval, and any other value a circle.
     */
    public static final int defaultShapeType = 1;                                       // 形状类型
    private BitmapShader waveShader;                                                    // 波浪的纹理
    private Paint wavePaint;                                                            // 波浪画笔
    private int behindWaveColor = defaultBehindWaveColor;
    private int frontWaveColor = defaultFrontWaveColor;
    private int shapeType = defaultShapeType;                                           // 形状类型
    private boolean showWave;                                                           // 是否显示水波
    /**
     * 1.0 means one full sine period spans the view width; onDraw divides this value by the baked
     * default of 1.0.
     */
    private float waveLength = 1.0f;                                                    // 波浪的波长，每个视图宽度的倍数
    private float baseLineY;                                                            // 波浪的基准线，方便波浪的高度在y轴上水平移动
    /**
     * onDraw divides this by the baked 0.05, so 0.1 stretches the wave to twice its baked height.
     */
    private float amplitude = 0.05f;                                                    // 振幅，每个视图高度的倍数
    private float waterLevel = 0.5f;                                                    // 波浪所在的水平率
    private float waveShift = 0.0f;                                                     // 波浪移动的距离
    private Matrix shaderMatrix;


    public DtfWaveView(Context context, AttributeSet attr) {
        super(context, attr);
        shaderMatrix = new Matrix();
        wavePaint = new Paint();
        wavePaint.setAntiAlias(true);

        // Each attribute falls back to the field's default when it is absent from the layout.
        TypedArray attributes = getContext().getTheme().obtainStyledAttributes(attr, R.styleable.WaveView, 0, 0);
        amplitude = attributes.getFloat(R.styleable.WaveView_amplitudeRatio, 0.05f);
        waterLevel = attributes.getFloat(R.styleable.WaveView_waveWaterLevel, 0.5f);
        waveLength = attributes.getFloat(R.styleable.WaveView_waveLengthRatio, 1.0f);
        waveShift = attributes.getFloat(R.styleable.WaveView_waveShiftRatio, 0.0f);
        frontWaveColor = attributes.getColor(R.styleable.WaveView_frontWaveColor, frontWaveColor);
        behindWaveColor = attributes.getColor(R.styleable.WaveView_behindWaveColor, behindWaveColor);
        showWave = attributes.getBoolean(R.styleable.WaveView_showWave, true);

        attributes.recycle();
    }

    /**
     * 产生波浪着色器
     */
    private void generateWaveShader() {
        // One period spans the width, the amplitude is 5% of the height and the baseline sits at
        // mid-height; for a 400x200 view, y swings between 90 and 110.
        double defaultAngularFrequency = 2.0f * Math.PI / getWidth();
        float defaultAmplitude = getHeight() * 0.05f;
        baseLineY = getHeight() * 0.5f;
        float defaultWaveLength = getWidth();

        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvasForShader = new Canvas(bitmap);
        Paint wavePaint = new Paint();
        wavePaint.setStrokeWidth(2);
        wavePaint.setAntiAlias(true);

        // Draw default waves into the bitmap
        // y=Asin(wx+b)+h
        final int endX = getWidth() + 1;
        final int endY = getHeight() + 1;

        // The back wave's heights are kept so the front wave can reuse them at an offset.
        float[] waveY = new float[endX];
        wavePaint.setColor(behindWaveColor);
        for (int beginX = 0; beginX < endX; beginX++) {
            double wx = beginX * defaultAngularFrequency;
            float beginY = (float) (baseLineY + defaultAmplitude * Math.sin(wx));
            canvasForShader.drawLine(beginX, beginY, beginX, endY, wavePaint);

            waveY[beginX] = beginY;
        }

        wavePaint.setColor(frontWaveColor);
        // The front wave is the same curve shifted a quarter period; at width 400 its column 0
        // takes waveY[100], and the modulo wraps columns past the end back to the start.
        final int wave2Shift = (int) (defaultWaveLength / 4);
        for (int beginX = 0; beginX < endX; beginX++) {
            canvasForShader.drawLine(beginX, waveY[(beginX + wave2Shift) % endX], beginX, endY, wavePaint);
        }

        // use the bitamp to create the shader
        waveShader = new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.CLAMP);
        // Assigns the field paint used by onDraw, not the local paint used for baking.
        this.wavePaint.setShader(waveShader);
    }

    /**
     * 设置所绘制的形状类型为圆形
     */
    public final void setCircleShape() {
        // 3 has no case of its own, so onDraw reaches the default circle branch.
        shapeType = 3;
        invalidate();
    }

    /**
     * 设置水波背后阴影的颜色及正面的颜色
     */
    public final void setWaveColors(int behindWaveColor, int frontWaveColor) {
        this.behindWaveColor = behindWaveColor;
        this.frontWaveColor = frontWaveColor;

        // If we already have a measured height and width
        if (getWidth() > 0 && getHeight() > 0) {
            waveShader = null;
        } else {
            return;
        }

        generateWaveShader();
        invalidate();
    }

    /**
     * 开启显示水波纹效果
     */
    public final void startWave() {
        // No redraw is requested here, so the wave appears on the next draw.
        showWave = true;
    }

    @Override
    public final void onDraw(Canvas canvas) {
        // Draw wave
        if (!showWave || waveShader == null) {
            // With no shader set, nothing is drawn in this pass.
            wavePaint.setShader(null);
        } else {
            if(wavePaint.getShader() == null){
                wavePaint.setShader(waveShader);
            }

            // 移动和缩放着色器。
            shaderMatrix.setScale(waveLength / 1.0f, amplitude / 0.05f, 0, baseLineY);
            // A water level of 0.5 adds no vertical offset; 0.7 raises the wave by 0.2 of the
            // height. The shift is a fraction of the width.
            shaderMatrix.postTranslate(waveShift * getWidth(), (0.5f - waterLevel) * getHeight());
            waveShader.setLocalMatrix(shaderMatrix);

            switch (shapeType) {
                case 1:
                    canvas.drawRect(0, 0, getWidth() - 0, getHeight() - 0, wavePaint);
                    break;
                case 2:
                    RectF roundRectF = new RectF(0, 0, getWidth() - 0 - 0.5f, getHeight() - 0 - 0.5f);
                    roundRectF = new RectF(0, 0, getWidth() - 0, getHeight() - 0);
                    canvas.drawOval(roundRectF, wavePaint);
                    break;
                default:
                    float cx = getWidth() / 2.0f;
                    float cy = getHeight() / 2.0f;
                    // The radius follows the width only, so a view taller than wide leaves space
                    // above and below the circle.
                    float radius = getWidth() / 2.0f - 0;
                    canvas.drawCircle(cx, cy, radius, wavePaint);
                    break;
            }
        }
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A view with no area has no wave (Bitmap.createBitmap rejects a zero size).
        if (w > 0 && h > 0) {
            generateWaveShader();
        } else {
            waveShader = null;
        }
    }
}
