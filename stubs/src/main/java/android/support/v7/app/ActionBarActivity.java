// Stand-in: the support library's ActionBarActivity, which RoboGuice 3.0.1's RoboActionBarActivity
// extends and which appcompat-v7 28.0.0 no longer holds. It is AppCompatActivity under its old name.
package android.support.v7.app;

public class ActionBarActivity extends AppCompatActivity {
}
