/*
 * Stand-in for the onboarding library that the app calls under the obfuscated names d.b.a.a_2 and
 * d.b.a.d_2, which no registry here serves: a small working replacement under those names, written
 * from OnboardActivity's calls. The activity shows the pages handed over by a(List) one at a time,
 * in its own layout (stubs/res/layout/onboarder_activity.xml). The skip button, labelled by e(int),
 * goes to the last page; the next button goes on, and on the last page it is labelled by d(int) and
 * calls g().
 */
package d.b.a;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.elsatec.timetable.R;

import java.util.ArrayList;
import java.util.List;

public abstract class a_2 extends AppCompatActivity {

    private final List<d_2> pages = new ArrayList<>();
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
            else g();
        });
    }

    /** Called when the next button is pressed on the last page. */
    public abstract void g();

    protected void e(int skipLabel) {
        skipButton.setText(skipLabel);
    }

    protected void d(int finishLabel) {
        this.finishLabel = finishLabel;
        if (!pages.isEmpty()) show(position);
    }

    protected void a(List<d_2> pages) {
        this.pages.clear();
        this.pages.addAll(pages);
        show(0);
    }

    private void show(int position) {
        this.position = position;
        d_2 page = pages.get(position);
        titleText.setText(page.titleRes);
        descriptionText.setText(page.descriptionRes);
        image.setImageResource(page.imageRes);
        boolean last = position == pages.size() - 1;
        skipButton.setVisibility(last ? View.INVISIBLE : View.VISIBLE);
        nextButton.setText(last ? finishLabel : R.string.onboarder_next);
    }
}
