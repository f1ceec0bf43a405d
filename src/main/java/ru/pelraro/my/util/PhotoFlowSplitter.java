/*
 * Lays photos out in justified rows. Each photo is sized to a common target height, the row count
 * comes from the total width, and a linear-partition table picks break points that keep the widest
 * row as narrow as possible. Rows are rebuilt from the last one upwards, then scaled to fill the
 * list width with a height cap.
 */
package ru.pelraro.my.util;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.my.fragment.photos.BasePhotosFragment.ExtendedPhotoInfo;
import ru.pelraro.my.remote.model.PhotoInfo;

public class PhotoFlowSplitter {

    private static final float OPTIMAL_IMAGE_SIZE = 0.2f;
    private static final float MAX_IMAGE_SIZE = 0.5f;

    private List<PhotoInfo> mPhotos;
    private List<List<ExtendedPhotoInfo>> mFlowLines = new ArrayList<>();

    private int mListWidth;
    private float mOptimalImageHeight;
    private float mMaxImageHeight;
    private int mFirstPhotoPosition;

    public PhotoFlowSplitter(int listWidth, int listHeight, List<PhotoInfo> photos) {
        this(listWidth, listHeight, photos, 0);
    }

    public PhotoFlowSplitter(int listWidth, int listHeight, List<PhotoInfo> photos, int firstPhotoPosition) {
        this.mListWidth = listWidth;
        this.mPhotos = photos;
        this.mFirstPhotoPosition = firstPhotoPosition;

        // For a 1000x600 list, the target height is 200 and the cap is 500.
        int maxSize = Math.max(listWidth, listHeight);
        mOptimalImageHeight = maxSize * OPTIMAL_IMAGE_SIZE;
        mMaxImageHeight = maxSize * MAX_IMAGE_SIZE;

        if (photos.size() > 0)
            splitPhotosToFlow();
    }

    private void splitPhotosToFlow() {

        float optimalImageHeight = mOptimalImageHeight;

        // now optimize flow
        int[] widths = new int[mPhotos.size()];
        float original = 0f;
        int i = 0;
        for (PhotoInfo t : mPhotos) {
            // This is the photo's width at the target height, truncated: a 400x300 photo gives
            // 266.
            widths[i] = (int) ((float) t.width / t.height * optimalImageHeight);
            original += widths[i++];
        }
        // A total width of 2500 on a 1000-wide list gives 3 rows.
        int np = (int) Math.ceil(original / mListWidth);
        int[][] sol = linearPartition(widths, np);
        // k indexes the remaining breaks and l is the last photo of the current row.
        int k = np - 2;
        int l = mPhotos.size() - 1;

        mFlowLines.clear();
        while (k >= 0) {
            // No photos remain for this row, so it stays empty.
            if (l < 1) {
                mFlowLines.add(new ArrayList<ExtendedPhotoInfo>());
            } else {
                extractRowFromSolution(widths, sol[l - 1][k] + 1, l + 1);
                l = sol[l - 1][k];
            }
            --k;
        }
        // The photos from index 0 through l form the top row.
        extractRowFromSolution(widths, 0, l + 1);

    }

    /**
     * Covers photos i up to k, exclusive, and inserts the row at the front, so rows built
     * bottom-up end in top-to-bottom order.
     */
    private void extractRowFromSolution(int[] widths, int i, int k) {
        List<ExtendedPhotoInfo> row = new ArrayList<>();
        int rowWidth = 0;
        for (int j = i; j < k; j++) {
            rowWidth += widths[j];
        }
        // factor that stretches the row to mListWidth
        float widthFactor = (float) mListWidth / (rowWidth);
        while (i < k) {
            // With rowWidth 800 the row stretches by 1.25, so 266/400*1.25 gives about 0.83.
            float factor = (float) widths[i] / mPhotos.get(i).width * widthFactor;
            // The cap wins even if the row then falls short of the list width.
            if (mPhotos.get(i).height * factor > mMaxImageHeight) {
                float f = mMaxImageHeight / mPhotos.get(i).height;
                factor = f;
            }
            row.add(new ExtendedPhotoInfo(mPhotos.get(i), factor, mFirstPhotoPosition + i));
            i++;
        }
        mFlowLines.add(0, row);
    }

    /**
     * Splits the sequence into k ranges with minimal largest sum (dynamic programming);
     * returns the table of split points.
     */
    int[][] linearPartition(int[] seq, int k) {
        int n = seq.length;

        int[][] table = new int[n][k];
        int[][] solution = new int[n - 1][k - 1];
        for (int i = 0; i < n; i++) {
            // table[i][j] is the best largest sum for the first i+1 values in j+1 ranges; with one
            // range it is the prefix sum.
            table[i][0] = seq[i] + (i == 0 ? 0 : table[i - 1][0]);
        }
        for (int j = 0; j < k; j++) {
            table[0][j] = seq[0];
        }
        for (int i = 1; i < n; i++) {
            for (int j = 1; j < k; j++) {
                int currentMin = 0;
                int minX = Integer.MAX_VALUE;
                for (int x = 0; x < i; x++) {
                    // Ending earlier ranges at x costs the larger of their best result and the sum
                    // of values x+1..i.
                    int cost = Math.max(table[x][j - 1], table[i][0] - table[x][0]);
                    if (x == 0 || cost < currentMin) {
                        currentMin = cost;
                        minX = x;
                    }
                }
                table[i][j] = currentMin;
                solution[i - 1][j - 1] = minX;
            }
        }
        return solution;
    }

    public List<List<ExtendedPhotoInfo>> getFlowLines() {
        return mFlowLines;
    }
}
