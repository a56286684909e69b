/*
 * Stand-in for the onboarding library AndroidOnboarder (com.chyrta.onboarder), which no registry
 * here serves: a small working replacement, written from OnboardActivity's calls. The activity
 * shows the pages handed over by setOnboardPagesReady one at a time, in its own layout
 * (stubs/res/layout/onboarder_activity.xml). The skip button, labelled by setSkipButtonTitle, goes
 * to the last page; the next button goes on, and on the last page it is labelled by
 * setFinishButtonTitle and calls onFinishButtonPressed().
 */
package com.chyrta.onboarder;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.elsatec.timetable.R;

import java.util.ArrayList;
import java.util.List;

public abstract class OnboarderActivity extends AppCompatActivity {

    private final List<OnboarderPage> pages = new ArrayList<>();
    private int position;
    private int finishLabel = R.string.onboarder_next;

    private TextView titleText;
    private TextView descriptionText;
    private ImageView image;
    private Button skipButton;
    private Button nextButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.onboarder_activity);
        titleText = findViewById(R.id.onboarder_title);
        descriptionText = findViewById(R.id.onboarder_description);
        image = findViewById(R.id.onboarder_image);
        skipButton = findViewById(R.id.onboarder_skip);
        nextButton = findViewById(R.id.onboarder_next);

        skipButton.setOnClickListener(view -> show(pages.size() - 1));
        nextButton.setOnClickListener(view -> {
            if (position < pages.size() - 1) show(position + 1);
            else onFinishButtonPressed();
        });
    }

    /** Called when the next button is pressed on the last page. */
    public abstract void onFinishButtonPressed();

    public void setSkipButtonTitle(int skipLabel) {
        skipButton.setText(skipLabel);
    }

    public void setFinishButtonTitle(int finishLabel) {
        this.finishLabel = finishLabel;
        if (!pages.isEmpty()) show(position);
    }

    public void setOnboardPagesReady(List<OnboarderPage> pages) {
        this.pages.clear();
        this.pages.addAll(pages);
        show(0);
    }

    private void show(int position) {
        this.position = position;
        OnboarderPage page = pages.get(position);
        titleText.setText(page.titleRes);
        descriptionText.setText(page.descriptionRes);
        image.setImageResource(page.imageRes);
        boolean last = position == pages.size() - 1;
        skipButton.setVisibility(last ? View.INVISIBLE : View.VISIBLE);
        nextButton.setText(last ? finishLabel : R.string.onboarder_next);
    }
}
