package zalvirex.api;

import android.support.v7.app.AppCompatActivity;

/**
 * Stands in for the screen of the same name until its issue brings it into the build (the wall
 * starts it by class); delete this file when the real one leaves pom.xml's exclude list.
 */
public class FragmentWall_Nickname extends AppCompatActivity {
}
