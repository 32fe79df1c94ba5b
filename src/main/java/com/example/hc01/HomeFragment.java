/*
 * Shows a grid of nine device tiles and routes taps to the hosting MainActivity. For tiles 0 and 1
 * it checks the connection of bleClothes or blePants respectively. If connected, it stores the
 * tile position as selectedDeviceType and switches to navigation page 1; if not, it opens the
 * device list dialog for that position. Every other tile only shows the no-devices message.
 * onCreateView and getMenuAdapter both use mainActivity, so it must be set by newInstance or
 * onAttach before the view is built.
 */
package com.example.hc01;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class HomeFragment extends Fragment {

    GridView gvDevices;
    private Context mContext;//上下文
    private MainActivity mainActivity = null;
    /**
     * The image and name arrays are read in parallel by index, so the image array must be at least
     * as long as the name array; a tile's grid position equals its array index.
     */
    public int[] menuDeviceImageList = new int[]{R.drawable.device1, R.drawable.device2,R.drawable.device3,R.drawable.device4,R.drawable.device5,R.drawable.device6,R.drawable.device7,R.drawable.device8,R.drawable.device9};
    public int[] menuDeviceNameIdList = new int[]{R.string.device1, R.string.device2, R.string.device3, R.string.device4, R.string.device5, R.string.device6, R.string.device7, R.string.device8, R.string.device9};

    public HomeFragment() {

    }

    /**
     * onCreateView and getMenuAdapter need mainActivity and mContext; onAttach sets them again
     * when the system recreates the fragment.
     */
    public static HomeFragment newInstance(MainActivity mainAct, Context context) {
        HomeFragment fragment = new HomeFragment();
        fragment.mainActivity = mainAct;
        fragment.mContext = context;
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast requires the host activity to be a MainActivity, and the adapter later gets the
        // application context rather than the activity.
        mainActivity = (MainActivity) context;
        mContext = context.getApplicationContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);

        gvDevices = view.findViewById(R.id.gv_device);
        gvDevices.setAdapter(getMenuAdapter(menuDeviceNameIdList,menuDeviceImageList));
        gvDevices.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position is the tile's index in menuDeviceNameIdList, so case 0 is the first
                // tile.
                switch (position) {
                    case 0:
                        if (mainActivity.bleClothes.getConnectState()) {
                            // The grid position itself becomes the stored device type value.
                            mainActivity.selectedDeviceType = position;
                            mainActivity.setNavigationPage(1);
                        }
                        else {
                            mainActivity.showDeviceListDialog(position);
                        }
                        break;
                    case 1:
                        if (mainActivity.blePants.getConnectState()) {
                            mainActivity.selectedDeviceType = position;
                            mainActivity.setNavigationPage(1);
                        }
                        else {
                            mainActivity.showDeviceListDialog(position);
                        }
                        break;
                    default:
                        // Tiles 2 through 8 are listed but have no handling beyond this message.
                        mainActivity.sendMessage(R.string.device_no_devices);
                        break;
                }
            }
        });
        return view;
    }

    private SimpleAdapter getMenuAdapter(int[] menuNameArray, int[] imageResourceArray) {
        ArrayList<HashMap<String, Object>> data = new ArrayList<>();
        for (int i = 0; i < menuNameArray.length; i++) {
            HashMap<String, Object> map = new HashMap<>();
            // SimpleAdapter binds keys to views by matching order in the from and to arrays, and
            // an int bound to an ImageView is set as an image resource.
            map.put("itemImage", imageResourceArray[i]);
            map.put("itemText", mainActivity.GetResourceString(menuNameArray[i]));
            data.add(map);
        }
        return new SimpleAdapter(mContext, data, R.layout.layout_devices_item,
                new String[]{ "itemImage", "itemText"}, new int[]{R.id.item_image, R.id.item_text});
    }
}
