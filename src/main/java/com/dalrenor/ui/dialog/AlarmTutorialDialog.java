/*
 * Full-width bottom sheet of alarm tutorial pages. onCreateDialog sizes the window, and
 * onViewCreated puts a TutorialAdapter on the ViewPager2 and ties the single button to the pager.
 * A click moves one page on, and the page-change callback relabels the button, so swiping and
 * tapping keep the label in step. The pages and their count come from ModelObject.values(), which
 * the adapter and isLastPage read each time they need it.
 */
package com.dalrenor.ui.dialog;

import android.app.Dialog;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.dalrenor.tata.R;

/**
 * Bottom dialog that explains how the alarm works, one page per ModelObject. The button turns the
 * page and closes the dialog on the last one.
 */
public class AlarmTutorialDialog extends DialogFragment {

    private ViewPager2 pager;
    private Button button;

    /**
     * Takes no arguments, because the content is fixed by ModelObject.
     */
    public static AlarmTutorialDialog newInstance() {
        return new AlarmTutorialDialog();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The sheet takes 88% of the host's visible frame; for example, a 2000 px frame gives 1760
        // px. The same height goes on the root view and on the window.
        Rect displayRectangle = new Rect();
        Window window = getActivity().getWindow();

        window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
        RelativeLayout layout = new RelativeLayout(getActivity());
        int height = (int) (displayRectangle.height() * 0.88);

        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));

        // Back closes the sheet from any page, unlike the button, which closes only on the last
        // page.
        Dialog d = new Dialog(getActivity()) {
            @Override
            public void onBackPressed() {
                dismiss();
            }
        };

        // requestWindowFeature has to run before setContentView.
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setContentView(layout);
        d.getWindow().setGravity(Gravity.BOTTOM);
        d.getWindow().setBackgroundDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.dialog_with_corner_bgd));
        d.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, height);
        return d;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout must hold alarm_tutorial_pager and alarm_tutorial_button, which onViewCreated
        // looks up.
        return inflater.inflate(R.layout.alarm_tutorial_dialog, container);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        pager = view.findViewById(R.id.alarm_tutorial_pager);
        pager.setAdapter(new TutorialAdapter());

        button = view.findViewById(R.id.alarm_tutorial_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isLastPage()) {
                    dismiss();
                } else {
                    pager.setCurrentItem(pager.getCurrentItem() + 1);
                }
            }
        });

        // The callback fires for swipes as well as button clicks, since both change the current
        // item.
        pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                updateButton();
            }
        });
        // Sets the label right away instead of waiting for a page change.
        updateButton();
    }

    private boolean isLastPage() {
        // With n values the last index is n - 1; with four values, item 3 closes the sheet and
        // items 0 to 2 turn the page. Using >= also treats any item past the end as last.
        return pager.getCurrentItem() >= ModelObject.values().length - 1;
    }

    private void updateButton() {
        button.setText(getString(isLastPage() ? R.string.close : R.string.scr_alarm_tutorial_next));
    }

    /**
     * One page per ModelObject, inflated from the page's layout and filled with its title,
     * subtitle, message and image; the title takes the page's colour.
     */
    static class TutorialAdapter extends RecyclerView.Adapter<TutorialAdapter.PageHolder> {

        /**
         * The view type is the page's layout resource id. Pages with different layouts therefore
         * never share a recycled holder, and onCreateViewHolder can inflate the type directly.
         */
        @Override
        public int getItemViewType(int position) {
            return ModelObject.values()[position].getLayoutResId();
        }

        @NonNull
        @Override
        public PageHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // viewType is a layout id here, taken from getItemViewType. Passing parent applies the
            // layout root's own size, and ViewPager2 throws unless each page fills it.
            // attachToRoot false leaves adding the page to the RecyclerView.
            View page = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
            return new PageHolder(page);
        }

        @Override
        public void onBindViewHolder(@NonNull PageHolder holder, int position) {
            ModelObject model = ModelObject.values()[position];
            holder.title.setText(model.getTitleResId());
            holder.title.setTextColor(ContextCompat.getColor(holder.itemView.getContext(), model.getColorRes()));
            holder.subtitle.setText(model.getSubtitleResId());
            holder.message.setText(model.getMessageResId());
            holder.image.setImageResource(model.getImageResId());
        }

        @Override
        public int getItemCount() {
            return ModelObject.values().length;
        }

        static class PageHolder extends RecyclerView.ViewHolder {
            final TextView title;
            final TextView subtitle;
            final TextView message;
            final ImageView image;

            /**
             * Every page layout must hold all four ids, or these fields are null and
             * onBindViewHolder throws.
             */
            PageHolder(View page) {
                super(page);
                title = page.findViewById(R.id.alarm_tutorial_title);
                subtitle = page.findViewById(R.id.alarm_tutorial_subtitle);
                message = page.findViewById(R.id.alarm_tutorial_message);
                image = page.findViewById(R.id.alarm_tutorial_image);
            }
        }
    }
}
