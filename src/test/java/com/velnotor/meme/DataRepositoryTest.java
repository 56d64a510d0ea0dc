/*
 * Checks two things. MemeStdDataAverage reads float averages from named JSON keys, and
 * DataRepository keeps averages and a token-type name per client id. The second test writes
 * through one instance, calls init again and reads back through the new one, so the values must
 * reach storage, not just fields. Another client id then sees nothing, and marking a client
 * disconnected clears its name.
 */
package com.velnotor.meme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.rallalin.meme.library4cloud.AppHttpClientTestRunner;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppHttpClientTestRunner.class)
public class DataRepositoryTest {

    @Test
    public void averagesReadFromJsonAndReset() throws Exception {
        // Whole and fractional JSON numbers both come back as floats. blink_speed is absent here,
        // so it reads as 0.
        MemeStdDataAverage average = new MemeStdDataAverage(new JSONObject("{\"num_blinks\": 12.5, \"eye_move_big_horizontal\": 2, \"blink_interval_max\": 300.25}"));
        assertEquals(12.5f, average.getNumBlinks(), 0);
        assertEquals(2f, average.getEyeMoveBigHorizontal(), 0);
        assertEquals(300.25f, average.getBlinkIntervalMax(), 0);
        assertEquals(0f, average.getBlinkSpeed(), 0);

        // reset returns every average to zero, not just the ones that were set.
        average.reset();
        assertEquals(0f, average.getNumBlinks(), 0);
        assertEquals(0f, average.getBlinkIntervalMax(), 0);
    }

    @Test
    public void keepsAveragesAndTokenTypePerClientAcrossInstances() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        DataRepository.init(context);
        DataRepository.getInstance().selectDevice("client-a");
        DataRepository.getInstance().setStdDataAverage(new MemeStdDataAverage(new JSONObject("{\"blink_speed\": 180}")));
        // The name is set on MemeState and reaches the repository for client-a only through
        // updateDeviceStatus with true.
        MemeState.setSubCategoryName("Bearer");
        DataRepository.getInstance().updateDeviceStatus("client-a", true);

        DataRepository.init(context);
        DataRepository repository = DataRepository.getInstance();
        repository.selectDevice("client-a");
        // selectDevice must come before load, which reads the values stored for the selected
        // client.
        repository.load();
        assertEquals(180f, repository.getStdDataAverage().getBlinkSpeed(), 0);
        assertEquals("Bearer", repository.getSubCategoryName("client-a"));

        repository.selectDevice("client-b");
        repository.load();
        // With nothing stored for client-b, the averages come back null but the name comes back as
        // an empty string.
        assertNull(repository.getStdDataAverage());
        assertEquals("", repository.getSubCategoryName("client-b"));

        repository.updateDeviceStatus("client-a", false);
        // A false status clears the stored name for that client.
        assertEquals("", repository.getSubCategoryName("client-a"));
    }
}
