/*
 * Draws a pill-shaped segmented tab bar whose titles come from one semicolon-separated attribute,
 * and slides a highlight from the previously selected tab to the newly selected one. onMeasure
 * derives the corner radius, tab padding and tab width that onDraw and onTouchEvent both use. A
 * tap that goes down and up on the same tab, without moving past the touch slop, sets
 * previousIndex and selectedIndex and starts a linear animation. Each animation frame stores
 * animFraction and redraws, and a finished animation reports selectedIndex to the listener.
 */
package com.bravevel.nakamichi_application_260.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.LinearInterpolator;

import com.bravevel.nakamichi_application_260.R;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ValueAnimator;

/**
 * <p>
 * TabView
 * </p>
 * <p>
 * 选项卡控件
 * </p>
 */
public class TabView extends View {

    public interface OnTabSelectedListener {
        void onTabSelected(int index);
    }

    private OnTabSelectedListener listener;
    /**
     * 各选项卡的标题
     */
    private String[] titles;
    private int selectedIndex;
    private int previousIndex;
    private int selectedColor;
    private int trackColor;
    private int textSize;
    private int selectedTextColor;
    private int textColor;
    private int tabCount;
    private float indicatorPadding;
    private float tabPadding;
    private float downX, downY;
    private int touchSlop;
    private int pressedIndex = 0;
    private boolean pressed;
    private int viewWidth, viewHeight;
    private float cornerRadius;
    private float tabWidth;
    private float animFraction;
    private ValueAnimator animator;
    private int animationDuration;
    private Rect tabBounds;
    private Paint selectedPaint, textPaint, selectedTextPaint, trackPaint;
    private RectF tabRect;

    public TabView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        readAttributes(context, attributeSet);
        initPaints(context);
    }

    /**
     * Returns half of the rounded-up distance from top to descent plus 2; for 19.3 this gives
     * (20+2)/2 = 11, which onDraw adds to the height before halving to place the baseline.
     */
    private float textHeight(Paint paint) {
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        return (float) ((Math.ceil(fontMetrics.descent - fontMetrics.top) + 2) / 2);
    }

    private void initPaints(Context context) {
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // Reads titles, so readAttributes must run first, as the constructor does.
        tabCount = titles != null ? titles.length : 0;
        tabBounds = new Rect();
        tabRect = new RectF();
        selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        selectedPaint.setColor(selectedColor);
        trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        trackPaint.setColor(trackColor);
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(textSize);
        textPaint.setTextAlign(Paint.Align.CENTER);
        // The unselected text takes the highlight color, while the text over the highlight below
        // takes the track color, so each contrasts with what lies behind it.
        textPaint.setColor(selectedTextColor);
        selectedTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        selectedTextPaint.setTextSize(textSize);
        selectedTextPaint.setTextAlign(Paint.Align.CENTER);
        selectedTextPaint.setColor(textColor);
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(animationDuration);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                // Runs from 0 to 1 over animationDuration; onDraw blends previousIndex into
                // selectedIndex by this fraction.
                animFraction = ((Float) valueAnimator.getAnimatedValue()).floatValue();
                invalidate();
            }
        });
        animator.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationEnd(Animator animator) {
                // onAnimationEnd also follows a cancel, so this check skips notifying when the
                // slide stopped short of 1.
                if (animFraction == 1 && listener != null) {
                    listener.onTabSelected(selectedIndex);
                }
            }

            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
    }

    private void readAttributes(Context context, AttributeSet attributeSet) {
        TypedArray ta = context.obtainStyledAttributes(attributeSet, R.styleable.TabView);
        // Splitting on ';' makes each piece one tab; with no title attribute, titles stays null
        // and tabCount becomes 0, so nothing is drawn or handled.
        String titleText = ta.getString(6);
        titles = titleText != null ? titleText.split(";") : null;
        textSize = (int) ta.getDimension(5, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14,
                this.getResources().getDisplayMetrics()));
        // One color serves both the outer frame and highlight and the unselected text; the second
        // serves the track and the highlighted text.
        selectedColor = selectedTextColor = ta.getColor(0, Color.parseColor("#FF4081"));
        trackColor = textColor = ta.getColor(1, Color.parseColor("#ffffff"));

        indicatorPadding = (int) ta.getDimension(3, 2);
        // -1 marks "not set"; onMeasure then replaces it with 0.85 of the corner radius.
        tabPadding = (int) ta.getDimension(4, -1);

        animationDuration = ta.getInteger(2, 250);

        ta.recycle();
    }

    /**
     * Without animation the fraction jumps straight to 1 and the listener is not called, since
     * only the animator's end callback reports.
     */
    public void setSelectedTab(int index, boolean animation) {
        if (index == selectedIndex)
            return;

        previousIndex = selectedIndex;
        selectedIndex = index;

        if (animation) {
            startAnimation();
        } else {
            animFraction = 1;
            invalidate();
        }
    }

    public void startAnimation() {
        // Cancelling first makes the animator restart from 0 even when a slide is already running.
        cancelAnimation();
        if (animator != null) {
            animator.start();
        }
    }

    public void cancelAnimation() {
        if (animator != null) {
            animator.cancel();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (tabCount <= 0)
            return;

        if (tabBounds == null)
            return;

        tabBounds.set(0, 0, viewWidth, viewHeight);
        tabRect.set(tabBounds);
        // The whole view is filled in the selected color, then the track is drawn inset by
        // indicatorPadding, leaving a border that wide.
        canvas.drawRoundRect(tabRect, cornerRadius, cornerRadius, selectedPaint);

        tabBounds.set((int) indicatorPadding, (int) indicatorPadding, (int) (viewWidth - indicatorPadding), (int) (viewHeight - indicatorPadding));
        tabRect.set(tabBounds);
        canvas.drawRoundRect(tabRect, cornerRadius, cornerRadius, trackPaint);

        float selectedX = tabPadding + previousIndex * tabWidth;
        // Moves linearly toward the target tab; with tabPadding 17, tabWidth 100, previous 0,
        // selected 2 and fraction 0.5, selectedX goes from 17 to 17 + 200*0.5 = 117.
        selectedX += (selectedIndex * tabWidth + tabPadding - selectedX) * animFraction;
        // The highlight reaches tabPadding past each side of its tab and covers the full height.
        tabBounds.set((int) (selectedX - tabPadding), 0, (int) (selectedX + tabWidth + tabPadding), viewHeight);
        tabRect.set(tabBounds);
        canvas.drawRoundRect(tabRect, cornerRadius, cornerRadius, selectedPaint);

        int offsetY = (int) textHeight(textPaint);
        offsetY = (viewHeight + offsetY) / 2;

        for (int i = 0; i < tabCount; i++) {
            float tabX;

            tabX = tabPadding + tabWidth * i + tabWidth / 2.0f;
            // The highlight's center, less the padding, picks the tab it sits over; 117+50-17 =
            // 150 gives index 1.
            float pos = selectedX + tabWidth / 2.0F - tabPadding;
            pos = pos < 0 ? 0 : pos;
            int indicatorIndex = (int) (pos / tabWidth);
            Paint paint;
            // Only a tab under the highlight that is also the source or the destination gets the
            // highlighted text paint, so a tab the highlight merely passes over keeps its normal
            // color.
            if (indicatorIndex == i && (indicatorIndex == TabView.this.selectedIndex || indicatorIndex == previousIndex)) {
                paint = selectedTextPaint;
                canvas.drawText(titles[i], tabX, offsetY, paint);
            } else {
                paint = this.textPaint;
                canvas.drawText(titles[i], tabX, offsetY, paint);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        viewHeight = MeasureSpec.getSize(heightMeasureSpec);

        // Half the height makes the ends semicircular; a height of 40 gives 20.25, and the default
        // tabPadding becomes (int)(20.25*0.85) = 17.
        cornerRadius = (viewHeight + 0.5f) / 2.0f;
        // Later measures keep that value, because tabPadding is no longer -1.
        tabPadding = tabPadding == -1 ? (int) (cornerRadius * 0.85f) : tabPadding;
        // Tabs split the width left after padding on both sides; a width of 334 with 3 tabs gives
        // 300/3 = 100, and the divisor is never 0.
        tabWidth = (viewWidth - 2 * tabPadding) / (tabCount <= 0 ? 1 : tabCount);
        setMeasuredDimension(viewWidth, viewHeight);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean consume;
        // Touches are refused while a slide is in progress, as well as when there are no tabs.
        if (tabCount <= 0 || (animFraction != 0f && animFraction != 1f)) {
            consume = false;
        } else {

            float x = event.getX();
            float y = event.getY();

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    downX = x;
                    downY = y;
                    pressedIndex = (int) ((x - tabPadding) / tabWidth);
                    pressedIndex = Math.max(pressedIndex, 0);
                    // x is mapped to a tab and clamped to 0 .. tabCount-1, so a press in the
                    // padding picks the first or last tab.
                    pressedIndex = Math.min(pressedIndex, tabCount - 1);
                    pressed = true;
                    // Returning false for the already selected tab makes the view skip the rest of
                    // that gesture.
                    consume = pressedIndex != selectedIndex;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (pressed) {
                        if (Math.abs(x - downX) > touchSlop || Math.abs(y - downY) > touchSlop) {
                            pressed = false;
                        }
                    }
                    // Moving beyond the touch slop in either axis drops the press for the rest of
                    // the gesture.
                    consume = pressed;
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // A cancel, a release outside the view, or one after the press was dropped,
                    // selects nothing.
                    if (!pressed || event.getAction() == MotionEvent.ACTION_CANCEL || x < 0 || x > viewWidth || y < 0 || y > viewHeight) {
                        consume = false;
                        break;
                    } else {
                        int newIndex = (int) ((x - tabPadding) / tabWidth);
                        newIndex = Math.max(newIndex, 0);
                        newIndex = Math.min(newIndex, tabCount - 1);
                        // The release must land on the tab that was pressed; releasing on another
                        // tab selects nothing.
                        if (newIndex == pressedIndex) {
                            previousIndex = selectedIndex;
                            selectedIndex = pressedIndex;
                            startAnimation();
                            consume = true;
                            break;
                        } else {
                            consume = false;
                            break;
                        }
                    }
                default:
                    // Each UP and CANCEL path breaks, so only other actions reach the superclass.
                    consume = super.onTouchEvent(event);
                    break;
            }

        }
        return consume;
    }

    public void setOnTabSelectedListener(OnTabSelectedListener onTabSelectedListener) {
        listener = onTabSelectedListener;
    }

    /**
     * 外部更改Tab界面
     */
    public void setTitle(String[] newTitles) {
        // Null or empty arrays are ignored, keeping the current titles.
        if (newTitles == null || newTitles.length <= 0)
            return;

        titles = newTitles;
        tabCount = newTitles.length;
        // Uses the last measured width; postInvalidate lets this be called off the UI thread.
        tabWidth = (viewWidth - 2 * tabPadding) / (tabCount <= 0 ? 1 : tabCount);
        postInvalidate();
    }
}
