/*
 * Custom view that draws a list of bitmaps placed by fractions of its padded content area.
 * addImage appends items, and showImage, hideImage and the per-index startAnimate and stopAnimate
 * set two flags on each item. onDraw picks each item's alpha from these flags: opaque, the shared
 * fading alpha, or invisible. refreshRunnable steps that one shared alpha up and down between 0
 * and 255 and redraws while any item animates. The fade advances only as often as its owner calls
 * refreshRunnable.
 */
package com.example.hc01;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

public class MultiGradual extends View {
    ArrayList<MGItem> bitmapList;
    private Paint mPaint;
    Handler RefreshHandler = new Handler();
    boolean isRunning = false;
    boolean g_Inited = false;
    /**
     * Starting at 255 with animateDir false, the first refresh fades downward.
     */
    private int animateAlpha = 255;
    private int animateStep = 10;
    private boolean animateDir = false;
    private int animiteInterval = 100;
    private int refreshTick_1s = 0;
    private int flipperAnimationUpdateTick = 0;

    public MultiGradual(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        //加载自定义属性
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.MultiGradual, defStyle, 0);
        // Both values come from XML attributes, with defaults 100 and 10.
        animiteInterval = array.getInteger(R.styleable.MultiGradual_interval, 100);
        animateStep = array.getInteger(R.styleable.MultiGradual_animateStep, 10);
        array.recycle();
        init();
    }

    @Override
    protected void finalize() {
        stopAnimate();
    }

    public MultiGradual(Context context) {
        this(context, null);
        init();
    }

    public MultiGradual(Context context, AttributeSet attrs) {
        this(context, attrs, 0);

        init();
    }

    private void init() {
        bitmapList = new ArrayList<>();

        //ANTI_ALIAS_FLAG 抗锯齿  ;  FILTER_BITMAP_FLAG 位图过滤  ;  DITHER_FLAG 抖动笔刷
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setStrokeWidth(1);
        mPaint.setStyle(Paint.Style.STROKE);  //设置paint的 画笔样式为 STROKE ：描边

        //自动启动
        startAnimate();
        g_Inited = true;
    }

    public static Bitmap drawableToBitmap(Context context, int drawid) {
        return BitmapFactory.decodeResource(context.getResources(), drawid);
    }

    /**
     * x, y, w and h are fractions of the content area: x 0.5 and w 0.25 in 400px of content width
     * give a left edge 200px in and a width of 100px. A new item has neither flag set, so it draws
     * invisible.
     */
    public void addImage(float x, float y, float w, float h, int drawableId){
        MGItem item = new MGItem();
        Bitmap bitmap = drawableToBitmap(getContext(), drawableId);
        item.x = x;
        item.y = y;
        item.w = w;
        item.h = h;
        item.bitmap = bitmap;
        item.animateStarted = false;
        item.directShow = false;
        bitmapList.add(item);
        postInvalidate();
    }

    /**
     * index must be non-negative, since only the upper bound is checked; no redraw is posted, so
     * the fade appears on the next refresh.
     */
    public void startAnimate(int index){
        if (index < bitmapList.size()) {
            bitmapList.get(index).animateStarted = true;
        }
    }

    public void stopAnimate(int index){
        if (index < bitmapList.size()) {
            bitmapList.get(index).animateStarted = false;
        }
        postInvalidate();
    }

    public void stopAnimateAll(){
        for (MGItem item : bitmapList) {
            item.animateStarted = false;
        }
        postInvalidate();
    }

    public boolean isAnimateStart(int index){
        if (index < bitmapList.size()) {
            return bitmapList.get(index).animateStarted;
        }
        return false;
    }

    public boolean getAnimateEnabled() {
        for (MGItem item : bitmapList) {
            if (item.animateStarted) {
                return true;
            }
        }
        return false;
    }

    public void startAnimate() {
        if (!isRunning) {
            isRunning = true;
        }
    }

    public void stopAnimate() {
        if (isRunning) {
            isRunning = false;
        }
    }

    public void showImage(int index) {
        if (index < bitmapList.size()) {
            bitmapList.get(index).directShow = true;
        }
        postInvalidate();
    }

    public void hideImage(int index) {
        if (index < bitmapList.size()) {
            bitmapList.get(index).directShow = false;
        }
        postInvalidate();
    }

    public boolean isImageVisible(int index) {
        if (index < bitmapList.size()) {
            return bitmapList.get(index).directShow;
        }
        return false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (!g_Inited || bitmapList == null) return;

        float x, y, w, h;
        x = getPaddingLeft();   //控件内容区域左边位置
        // w and h are the right and bottom content edges here, not sizes; width and height below
        // are the real extents.
        w = getMeasuredWidth() - getPaddingRight();
        y = getPaddingTop();
        h = getMeasuredHeight() - getPaddingBottom();
        float width = w - x; //view的宽度
        float height = h - y; //view的高度
        Rect src = new Rect();
        RectF dst = new RectF();

        for (MGItem item : bitmapList) {
            dst.left = x + item.x * width;
            dst.top = y + item.y * height;
            dst.right = dst.left + item.w * width;
            dst.bottom = dst.top + item.h * height;
            src.left = 0;
            src.top = 0;
            src.right = item.bitmap.getWidth();
            src.bottom = item.bitmap.getHeight();

            // directShow takes precedence over animateStarted, and an item with neither flag is
            // still drawn, but at alpha 0.
            if (item.directShow) {
                mPaint.setAlpha(255);
            }
            else if (item.animateStarted) {
                mPaint.setAlpha(animateAlpha);
            } else {
                mPaint.setAlpha(0);
            }
            canvas.drawBitmap(item.bitmap, src, dst, mPaint);
        }
    }

    /**
     * With step 10 the alpha runs 255, 245 … 5, then -5 clamps to 0 and turns upward, 10 … 250,
     * then 260 clamps to 255 and turns back. The alpha keeps stepping even when no item animates;
     * only the redraw is skipped, and while isRunning is false the alpha stays put.
     */
    public void refreshRunnable() {
        if (isRunning) {
            if (getAnimateEnabled()) {
                postInvalidate();
            }
            if (animateDir) {
                animateAlpha += animateStep;
                if (animateAlpha > 255) {
                    animateAlpha = 255;
                    animateDir = false;
                }
            }
            else {
                animateAlpha -= animateStep;
                if (animateAlpha < 0) {
                    animateAlpha = 0;
                    animateDir = true;
                }
            }
        }
    }

    //定义content信息
    public class MGItem {
        /**
         * x, y, w and h are fractions of the content area, not pixels.
         */
        public float x;
        public float y;
        public float w;
        public float h;
        public Bitmap bitmap;
        public boolean animateStarted;
        public boolean directShow;
    }
}
