/*
 * The start example: does the host's part and no more. It starts the backend stand-in, points the
 * app at it, starts the app under Robolectric from its launcher activity and prints what the first
 * screen shows, the country list. Run: mvn -B test -Dtest=StartExample
 */
package backend;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.mibebex.ovbtools.ChooseCountryActivity;
import com.mibebex.ovbtools.R;
import com.mibebex.ovbtools.Server;
import com.mibebex.ovbtools.dto.Country;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws InterruptedException {
        BackendStandIn backend = BackendStandIn.start();
        backend.pointAt(Server.getInstance());

        ChooseCountryActivity activity = Robolectric.buildActivity(ChooseCountryActivity.class).setup().get();
        ListView countries = (ListView) activity.findViewById(R.id.country_countries);
        for (int i = 0; i < 100 && countries.getAdapter() == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }

        System.out.println(((TextView) activity.findViewById(R.id.country_language)).getText());
        for (int i = 0; i < countries.getAdapter().getCount(); i++) {
            Country country = (Country) countries.getAdapter().getItem(i);
            System.out.println("  " + country.country_code + "  " + country.name);
        }
        backend.stop();
    }
}
