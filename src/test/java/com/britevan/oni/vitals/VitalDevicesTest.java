/*
 * Runs three tests on each of twelve device cases from devices(). Each case gives a device
 * supplier, a callback that makes the device measure one of two value sets, and the texts that the
 * home screen must show afterwards. Each test turns Bluetooth on, makes the device advertise and
 * builds HomeActivity, then checks that shown(home) contains each expected text after a measure
 * call. The second test recreates the activity between the two readings. The third runs under a
 * German default locale and restores the previous locale in finally.
 */
package com.britevan.oni.vitals;

import com.britevan.oni.activities.HomeActivity;
import com.britevan.oni.devices.BeurerScale;
import com.britevan.oni.devices.BleDevice;
import com.britevan.oni.devices.BloodPressureMonitor;
import com.britevan.oni.devices.HeightScale;
import com.britevan.oni.devices.NoninOximeter;
import com.britevan.oni.devices.Po60Oximeter;
import com.britevan.oni.devices.Thermometer;
import com.britevan.oni.devices.WeightScale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

import static com.britevan.oni.vitals.VitalsScreens.shown;
import static org.junit.Assert.assertTrue;

/**
 * J24: each supported device, found by the vitals screen's scan and connected, gives two readings in turn; each
 * shows on its card with its unit. The bytes come from the stand-in device, built from the values given to it.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class VitalDevicesTest {
    /**
     * Per-case values kept by the runner's constructor; first and second hold the texts expected
     * after the first and second reading.
     */
    private final Supplier<BleDevice> device;
    private final BiConsumer<BleDevice, Boolean> measure;
    private final String[] first;
    private final String[] second;

    @SuppressWarnings("unchecked")
    public VitalDevicesTest(String kind, Supplier<BleDevice> device, BiConsumer<?, Boolean> measure, String[] first, String[] second) {
        this.device = device;
        // device() types each case's measure for the class its supplier returns, so the cast to
        // BleDevice matches at run time.
        this.measure = (BiConsumer<BleDevice, Boolean>) measure;
        this.first = first;
        this.second = second;
    }

    private static <D extends BleDevice> Object[] device(String kind, Supplier<D> device, BiConsumer<D, Boolean> measure,
                                                         String[] first, String[] second) {
        return new Object[]{kind, device, measure, first, second};
    }

    /**
     * Varargs only for readability: a case's expected texts become an array.
     */
    private static String[] shows(String... texts) {
        return texts;
    }

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> devices() {
        // Passing true gives the first reading and false the second. In the A&D thermometer row
        // and both A&D scale rows, the second reading also sets the unit flag, so it shows F or
        // lb.
        return Arrays.asList(
                device("blood pressure A&D UA-651BLE", () -> new BloodPressureMonitor("A&D_UA-651BLE"),
                        (bp, one) -> bp.measure(one ? 120 : 135, one ? 80 : 88, one ? 72 : 64),
                        shows("Blood pressure 120/80 Pulse 72 BPM mmHg"), shows("Blood pressure 135/88 Pulse 64 BPM mmHg")),
                device("blood pressure Beurer BM77 without time stamp", () -> new BloodPressureMonitor("BM77", false),
                        (bp, one) -> bp.measure(one ? 118 : 131, one ? 76 : 85, one ? 70 : 66),
                        shows("Blood pressure 118/76 Pulse 70 BPM mmHg"), shows("Blood pressure 131/85 Pulse 66 BPM mmHg")),
                device("thermometer A&D UT201BLEA", () -> new Thermometer("A&D_UT201BLEA", false),
                        (thermometer, one) -> thermometer.measure(one ? 36.7 : 99.5, !one),
                        shows("Temperature 36.7 C"), shows("Temperature 99.5 F")),
                device("thermometer FT95", () -> new Thermometer("FT95", true),
                        (thermometer, one) -> thermometer.measure(one ? 37.2 : 38.4, false),
                        shows("Temperature 37.2 C"), shows("Temperature 38.4 C")),
                device("thermometer FT95 without time stamp", () -> new Thermometer("FT95", false),
                        (thermometer, one) -> thermometer.measure(one ? 36.9 : 37.8, false),
                        shows("Temperature 36.9 C"), shows("Temperature 37.8 C")),
                device("scale A&D UC-352BLE", WeightScale::new, (scale, one) -> scale.measure(one ? 70.0 : 150.0, !one),
                        shows("Weight 70.0 KG"), shows("Weight 150.0 lb")),
                device("scale A&D UC-352BLE with time stamp", () -> new WeightScale(true),
                        (scale, one) -> scale.measure(one ? 68.5 : 152.4, !one),
                        shows("Weight 68.5 KG"), shows("Weight 152.4 lb")),
                device("scale Beurer BF700", BeurerScale::new, (scale, one) -> scale.measure(one ? 70.0 : 82.5),
                        shows("Weight 70.0 KG"), shows("Weight 82.5 KG")),
                device("weight and height scale BYH03", HeightScale::new,
                        (scale, one) -> scale.measure(one ? 70.0 : 64.25, one ? 175 : 168),
                        shows("Weight 70.00 KG", "Height 175 cm"), shows("Weight 64.25 KG", "Height 168 cm")),
                device("oximeter Nonin 3230", NoninOximeter::new, (oximeter, one) -> oximeter.measure(one ? 98 : 95, one ? 72 : 88),
                        shows("Pulse oximeter 72 98 bpm / SpO2 %"), shows("Pulse oximeter 88 95 bpm / SpO2 %")),
                device("oximeter Beurer PO60", Po60Oximeter::new, (oximeter, one) -> oximeter.measure(one ? 98 : 96, one ? 72 : 80),
                        shows("Pulse oximeter 72 98 bpm / SpO2 %"), shows("Pulse oximeter 80 96 bpm / SpO2 %")),
                device("oximeter Beurer PO60, frame header late in a packet", () -> new Po60Oximeter(18),
                        (oximeter, one) -> oximeter.measure(one ? 97 : 99, one ? 75 : 68),
                        shows("Pulse oximeter 75 97 bpm / SpO2 %"), shows("Pulse oximeter 68 99 bpm / SpO2 %")));
    }

    @Test
    public void eachReadingShowsOnItsCard() {
        BleDevice.bluetoothOn();
        BleDevice device = this.device.get();
        device.advertise();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();

        measure.accept(device, true);
        for (String text : first) {
            // The whole shown text is the failure message, so a mismatch shows what the card held.
            assertTrue(shown(home), shown(home).contains(text));
        }
        measure.accept(device, false);
        for (String text : second) {
            assertTrue(shown(home), shown(home).contains(text));
        }
    }

    /** The screen turned (made anew) while the device stays connected: the next reading shows on the new screen. */
    @Test
    public void readingAfterTheScreenIsRecreatedShowsOnTheNewOne() {
        BleDevice.bluetoothOn();
        BleDevice device = this.device.get();
        device.advertise();
        ActivityController<HomeActivity> screen = Robolectric.buildActivity(HomeActivity.class).setup();
        measure.accept(device, true);

        // recreate() destroys the screen and builds a new one while the device object stays
        // connected; the second reading must show on the new screen.
        HomeActivity home = screen.recreate().get();
        measure.accept(device, false);
        for (String text : second) {
            assertTrue(shown(home), shown(home).contains(text));
        }
    }

    /** Where numbers are written with a decimal comma, readings keep the decimal point that the upload sends on. */
    @Test
    public void readingsKeepTheDecimalPointInACommaLocale() {
        Locale locale = Locale.getDefault();
        // Germany's locale writes decimals with a comma, so a reading formatted with the default
        // locale would differ from the expected texts with a point.
        Locale.setDefault(Locale.GERMANY);
        try {
            BleDevice.bluetoothOn();
            BleDevice device = this.device.get();
            device.advertise();
            HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
            measure.accept(device, true);
            for (String text : first) {
                assertTrue(shown(home), shown(home).contains(text));
            }
        } finally {
            // Restores the previous default, so later tests in the same process keep their locale.
            Locale.setDefault(locale);
        }
    }
}
