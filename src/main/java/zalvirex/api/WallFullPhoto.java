/*
 * Reads both extras once in onCreate and loads the photo with Glide into one image view, which
 * also closes the screen when tapped.
 */
package zalvirex.api;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

/**
 * A wall post's photo on its own, full screen: the "imgurl" extra is the photo's address, "imgfile"
 * its file name, shown as the title. A tap closes it.
 */
public class WallFullPhoto extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wall_full_photo);
        ImageView photo = findViewById(R.id.fullphoto);
        String url = getIntent().getStringExtra("imgurl");
        String file = getIntent().getStringExtra("imgfile");
        // A missing or empty file name leaves the activity's default title.
        if (file != null && file.length() > 0) {
            setTitle(file);
        }
        if (url != null && url.length() > 0) {
            // Glide shows the nophoto drawable while loading; with no address no load starts, and
            // the view is left as inflated.
            Glide.with(this).load(url).placeholder(R.drawable.nophoto).into(photo);
        }
        photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
