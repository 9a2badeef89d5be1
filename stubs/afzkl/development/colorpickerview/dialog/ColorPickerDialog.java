/*
 * Stand-in written for this project: the colour picker library is served by no registry reached
 * here. A dialog with a swatch and one slider per channel; only the members the app calls.
 */
package afzkl.development.colorpickerview.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

public class ColorPickerDialog extends AlertDialog {
    private final View swatch;
    private final SeekBar[] channels = new SeekBar[4];

    public ColorPickerDialog(Context context, int initialColor) {
        super(context);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        layout.setPadding(pad, pad, pad, pad);
        swatch = new View(context);
        layout.addView(swatch, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, pad * 4));
        int[] values = {Color.alpha(initialColor), Color.red(initialColor), Color.green(initialColor), Color.blue(initialColor)};
        int[] tints = {Color.GRAY, Color.RED, Color.GREEN, Color.BLUE};
        for (int i = 0; i < channels.length; i++) {
            SeekBar bar = new SeekBar(context);
            bar.setMax(255);
            bar.setProgress(values[i]);
            bar.setProgressTintList(android.content.res.ColorStateList.valueOf(tints[i]));
            bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    swatch.setBackgroundColor(getColor());
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            channels[i] = bar;
            layout.addView(bar);
        }
        swatch.setBackgroundColor(getColor());
        setAlphaSliderVisible(false);
        setView(layout);
    }

    /** Hidden, the alpha slider stays where it is and the colour keeps its alpha. */
    public void setAlphaSliderVisible(boolean visible) {
        channels[0].setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /** The colour the sliders now give, as ARGB. */
    public int getColor() {
        return Color.argb(channels[0].getProgress(), channels[1].getProgress(), channels[2].getProgress(), channels[3].getProgress());
    }
}
