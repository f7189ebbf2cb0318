/*
 * Runs an endless pair-matching game on a grid of 5 columns by 8 rows. reset() builds 40 cards,
 * two for each image number, and add() places random pairs into free cells every 8 seconds. Two
 * queues are shared state: positions holds the free cell indices and pools holds the image numbers
 * whose pair is not on the board. click() reveals and compares cards, and one second after a match
 * HideRunnable takes the pair off and returns its cells and number to the queues. The game ends
 * through succeeded() when add() finds too few free cells or numbers, or when every card is
 * matched.
 */
package com.nordebex.wallpaper.game.flipcard;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

public class FlipCardEndless extends FlipCard {

    private static final int _push = 3;
    /**
     * Delay in milliseconds between add() rounds.
     */
    private static final int time = 8000;
    private Card _last;
    private final ArrayList<Card> _cars = new ArrayList<Card>();
    /**
     * Free cell indices from 0 to 39; a cell n sits at column n % 5 and row n / 5.
     */
    private final LinkedList<Integer> positions = new LinkedList<Integer>();
    /**
     * Image numbers from 0 to 19 whose pair is not placed; a number leaves when its pair is placed
     * and comes back through HideRunnable.
     */
    private final LinkedList<Integer> pools = new LinkedList<Integer>();

    /**
     * Pairs per round are 3 plus one for each full three minutes of timer time, capped at 10;
     * after 7 minutes, 420000 / 180000 = 2 gives 5.
     */
    int push() {
        int push = _push;
        if (_timing != null) {
            push = (int) (push + _timing.time() / (1000 * 60 * 3));
        }
        return Math.min(push, 10);
    }

    @Override
    int type() {
        return 2;
    }

    @Override
    void reset() {
        File[] files = files();
        // Cell size for a 5 by 8 grid, so the 40 cells hold 20 pairs.
        int horiz = frame.getWidth() / 5;
        int verti = frame.getHeight() / 8;

        positions.clear();
        ArrayList<Integer> position = new ArrayList<Integer>();
        for (int n = 0; n < 40; n++) {
            // n / 2 gives 0,0,1,1,...,19,19, so each image number goes to exactly two cards.
            int m = n / 2;
            position.add(m);
            positions.add(n);
        }

        pools.clear();
        ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>(20);
        for (int i = 0; i < 20; i++) {
            // Needs at least 20 entries from files(); card number i shows the bitmap of file i.
            bitmaps.add(BitmapFactory.decodeFile(files[i].getPath()));
            pools.add(i);
        }

        _last = null;
        _cars.clear();
        frame.removeAllViews();
        // Drops any pending round so that a reset does not end up with two scheduled add() calls.
        handler.removeCallbacks(addRunnable);
        for (int i = 0; i < 40; i++) {
            int no = position.get(i);
            _cars.add(Card.create(this, horiz, verti, cover)
                    .in(frame)
                    .s(false).no(no)
                    .bitmap(bitmaps.get(no)));
        }
        _timing = new Timing().create().start();
        // Places the first batch at once and schedules the next round.
        add();
    }

    void add() {
        int push = push();

        // Ends the game when a full round no longer fits. With push 3, fewer than 6 free cells or
        // fewer than 3 free numbers calls succeeded(), and no further round is scheduled.
        if (positions.size() < push * 2 || pools.size() < push) {
            succeeded();
            return;
        }

        // A full pool sends out more than push pairs: at the start 20 - 20 + 3 + 1 = 4 pairs,
        // while with 10 numbers left the result is -6 and push, which is 3, wins.
        int count = Math.max(pools.size() - 20 + push + 1, push);
        randomArray(positions);
        randomArray(pools);

        ArrayList<Card> cards = new ArrayList<Card>();
        while (--count >= 0) {
            // Sizes are checked again on each pass because count can exceed the push pairs
            // guaranteed above.
            if (positions.size() < 2) break;
            if (pools.size() < 1) break;

            int a = positions.removeFirst();
            int b = positions.removeFirst();
            int no = pools.removeFirst();
            cards.clear();

            for (Card card : _cars) {
                if (card.no() == no) {
                    cards.add(card);
                }
            }

            if (cards.size() == 2) {
                // Cell 13, for instance, goes to column 3, row 2.
                cards.get(0).index(a).m(a % 5, a / 5).show(true);
                cards.get(1).index(b).m(b % 5, b / 5).show(true);
            } else {
                // Ends this batch early when the number does not match exactly two cards.
                break;
            }
        }
        // Clearing first keeps at most one pending round, since reset() also calls add() directly.
        handler.removeCallbacks(addRunnable);
        handler.postDelayed(addRunnable, time);
    }

    Runnable addRunnable = new Runnable() {
        @Override
        public void run() {
            add();
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Starts the 8-second wait again after each resume; onPause removes it, so no rounds run
        // while paused.
        handler.removeCallbacks(addRunnable);
        handler.postDelayed(addRunnable, time);
    }

    @Override
    protected void onPause() {
        super.onPause();
        handler.removeCallbacks(addRunnable);
    }

    private Card GetImageFromPosition(float xPosition, float yPosition) {
        int horiz = frame.getWidth() / 5;
        int verti = frame.getHeight() / 8;
        Card target = null;
        // Truncating the touch point gives the cell. With 100 by 100 cells, a tap at (250, 330)
        // gives column 2, row 3 and cell 17.
        int i = (int) (xPosition / horiz), j = (int) (yPosition / verti);
        int xy = j * 5 + i;
        for (Card card : _cars) {
            // Cards removed by HideRunnable carry index -1, so they cannot match a tap.
            if (card.index() == xy) {
                target = card;
                break;
            }
        }
        return target;
    }

    @Override
    void click(float xPosition, float yPosition) {
        Card card = GetImageFromPosition(xPosition, yPosition);
        if (card == null) {
            return;
        }

        // Tapping an already matched card turns every placed card face down and drops the
        // selection.
        if (card.succeeded()) {
            for (Card item : _cars) {
                if (item.index() >= 0) {
                    item.cover(true);
                }
            }
            _last = null;
        } else {
            for (Card item : _cars) {
                // The first selected card stays face up while all the others are covered.
                if (item != _last && item.index() >= 0) {
                    item.cover(true);
                }
            }
            // On a second tap on a different card, the card is revealed. If the numbers are equal,
            // both cards are marked matched and taken off a second later. The selection is cleared
            // in every case.
            if (_last != null && _last != card) {
                card.cover(false);
                if (_last.no() == card.no()) {
                    _last.succeeded(true);
                    card.succeeded(true);
                    boolean succeeded = true;
                    // The game is won only when all 40 cards in _cars are marked matched.
                    for (Card item : _cars) {
                        if (!item.succeeded()) {
                            succeeded = false;
                            break;
                        }
                    }
                    if (succeeded) {
                        succeeded();
                    }
                    handler.postDelayed(new HideRunnable(_last, card), 1000);
                }
                _last = null;
            } else if (_last != null) {
                card.cover(true);
                _last = null;
            } else {
                card.cover(false);
                _last = card;
            }
            if (_timing != null) {
                _timing.step(1);
            }
            update();
            // Each tap starts the 2-second timer again; when it fires, the placed cards are
            // covered.
            handler.removeCallbacks(closeRunnable);
            handler.postDelayed(closeRunnable, 2000);
            _sound.playSound(65538);
        }
    }

    /**
     * Takes its cards off the board after a match, which frees their cells and number for later
     * add() rounds.
     */
    class HideRunnable implements Runnable {

        Card[] cards;

        public HideRunnable(Card... cards) {
            this.cards = cards;
        }

        @Override
        public void run() {
            for (Card card : cards) {
                // Skips cards that are no longer in _cars, for example after reset() rebuilt the
                // list during the one-second delay.
                if (!_cars.contains(card)) continue;
                int p = card.index();
                positions.add(p);
                // Both cards of a pair share one number, so the second card does not add it again.
                if (!pools.contains(card.no())) {
                    pools.add(card.no());
                }
                // Index -1 makes the click and cover loops skip this card.
                card.show(false).succeeded(false).index(-1);
            }
        }
    }

    /**
     * Covers every placed card and clears the selection after 2 seconds without a tap.
     */
    Runnable closeRunnable = new Runnable() {
        @Override
        public void run() {
            for (Card item : _cars) {
                if (item.index() >= 0) {
                    item.cover(true);
                }
            }
            _last = null;
        }
    };

}
