package uk.co.bradedex.easyadapter;

/**
 * Where the row being filled sits in the adapter.
 */
public class PositionInfo {

    private final int mPosition;

    public PositionInfo(int position) {
        mPosition = position;
    }

    public int getPosition() {
        return mPosition;
    }
}
