package com.telsanex.foodreporter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.telsanex.foodreporter.ui.activity.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainScreenTest extends AppTestCase {

    @Test
    public void discoverShowsTheTopDishes() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        ListView grid = (ListView) main.findViewById(R.id.grid_view);
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 1);
        assertEquals(1 + 2, grid.getAdapter().getCount());
    }
}
