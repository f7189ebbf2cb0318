/*
 * Wraps one inflated card view that stacks a face image under a cover image and is sized to a
 * single grid cell by create(). Chainable setters return the card, so callers can configure and
 * place it in one expression. The card keeps the attached state itself: its number, its index,
 * whether it is succeeded, and whether the cover faces up. cover() and show() flip it with
 * Rotate3DAnimation, and move() positions it by grid column and row while sliding it in.
 */
package com.nordebex.wallpaper.game.flipcard;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.nordebex.wallpaper.R;

public class Card {
    private static final int ANIMATION_TIME = 200;
    private boolean _succeeded;
    private int _no;
    /**
     * -1 means no index has been set; move() clamps it to 0 when it works out the slide duration.
     */
    private int _index = -1;
    private ImageView _cover;
    private ImageView _image;
    private View _root;
    /**
     * Starts true because create() shows the cover bitmap; cover() compares against it so an
     * unchanged request starts no animation.
     */
    boolean _is_cover = true;

    private Card(View root) {
        _root = root;
        _image = (ImageView) _root.findViewById(R.id.image);
        _cover = (ImageView) _root.findViewById(R.id.cover);
    }

    public static Card create(Context ctx, int w, int h, Bitmap cover) {
        // The view is inflated without a parent, so the size is given explicitly through
        // FrameLayout params; in(parent) attaches it later.
        View root = LayoutInflater.from(ctx).inflate(R.layout.flipcare_item, null);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(w, h);
        root.setLayoutParams(lp);

        ImageView iv = (ImageView) root.findViewById(R.id.cover);
        iv.setImageBitmap(cover);

        return new Card(root);
    }

    public Card in(ViewGroup parent) {
        parent.addView(_root);
        return this;
    }

    public boolean in() {
        return _root.getParent() != null;
    }

    public Card index(int index) {
        _index = index;
        return this;
    }

    public int index() {
        return _index;
    }

    public int no() {
        return _no;
    }

    public Card no(int no) {
        _no = no;
        return this;
    }

    public boolean succeeded() {
        return _succeeded;
    }

    public Card succeeded(boolean succeeded) {
        _succeeded = succeeded;
        return this;
    }

    public Card cover(boolean cover) {
        // A succeeded card can never be covered, so cover(true) on a matched card turns into
        // cover(false).
        cover = !_succeeded && cover;
        if (cover != _is_cover) {
            _is_cover = cover;
            // Covering runs from 180 to 0 and uncovering from 0 to 180; setFillAfter keeps the
            // final pose after the 200 ms animation ends.
            Rotate3DAnimation r3d = new Rotate3DAnimation(cover ? 180 : 0, !cover ? 180 : 0, 0.5f, 0.5f, 0.5f, false);
            r3d.setDuration(ANIMATION_TIME);
            r3d.setFillAfter(true);
            r3d.setDegreesListener(new Rotate3DAnimation.RotateDegreesListener() {
                @Override
                public void onDegrees(float degrees) {
                    // The cover is shown only while the reported angle is below 90, so the face
                    // shows for the other half of the turn.
                    _cover.setVisibility(degrees < 90f ? View.VISIBLE : View.INVISIBLE);
                }
            });
            _root.startAnimation(r3d);
        }
        return this;
    }

    public Card show(boolean show) {
        // Does nothing when the root already has the requested visibility.
        if (show != show()) {
            // Resets the face without animating it: succeeded cards show their image and all
            // others show the cover.
            _is_cover = !_succeeded;
            _cover.setVisibility(_succeeded ? View.INVISIBLE : View.VISIBLE);

            // Showing turns from 90 to 0 (edge-on to flat), and hiding turns from 180 to 90.
            Rotate3DAnimation r3d = new Rotate3DAnimation(show ? 90 : 180, show ? 0 : 90, 0.5f, 0.5f, 0.5f, false);
            r3d.setDuration(ANIMATION_TIME);
            r3d.setFillAfter(true);
            _root.startAnimation(r3d);

            _root.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        }
        return this;
    }

    // Shows or hides the card without animation.
    public Card s(boolean show) {
        _root.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        return this;
    }

    public boolean show() {
        return _root.getVisibility() == View.VISIBLE;
    }

    public Card bitmap(Bitmap bitmap) {
        _image.setImageBitmap(bitmap);
        return this;
    }

    public Card move(int x, int y) {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) _root.getLayoutParams();

        // Turns grid coordinates into pixels; with 100 px cells, column 2 and row 3 give margins
        // of 200 and 300.
        x = lp.width * x;
        y = lp.height * y;

        lp.leftMargin = x;
        lp.topMargin = y;
        _root.setLayoutParams(lp);

        // The slide starts offset by minus the margins, which is the frame's top-left corner, and
        // ends at the cell.
        TranslateAnimation translate = new TranslateAnimation(-x, 0, -y, 0);
        // Each index adds 25 ms, so index 4 slides for 100 ms and an unset index of -1 moves at
        // once.
        translate.setDuration(Math.max(_index, 0) * 25);
        _root.startAnimation(translate);

        return this;
    }

    // Places the card in its grid cell without animation.
    public Card m(int x, int y) {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) _root.getLayoutParams();

        x = lp.width * x;
        y = lp.height * y;

        lp.leftMargin = x;
        lp.topMargin = y;
        _root.setLayoutParams(lp);

        return this;
    }
}
