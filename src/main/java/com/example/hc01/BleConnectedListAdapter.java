/*
 * Shows saved devices in a list view, filtered by the current connecting type; the data is kept in
 * a ConnectedListData that is loaded on construction. The selected row gets a layout with a remove
 * button, which disconnects the device through MainActivity and deletes it from the stored list;
 * other rows show only the name.
 */
package com.example.hc01;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

public class BleConnectedListAdapter extends BaseAdapter{
    public  ConnectedListData connectedListData;
    private LayoutInflater mInflator;
    /**
     * Position within the filtered list, not the full list; -1 means no row is selected.
     */
    private int mSelectedIndex = -1;
    private int connectingType = 0;
    private MainActivity mainActivity;
    
    public BleConnectedListAdapter(Context context, MainActivity act) {
    	mainActivity = act;
    	connectedListData = new ConnectedListData(context);
    	connectedListData.Load();
        mInflator = LayoutInflater.from(context);
    }
    
    /**
     * A new type changes which rows exist, so the old selection index is dropped.
     */
    public void setConnectingType(int type)
    {
    	connectingType = type;
    	mSelectedIndex = -1;
    }
    
    public void setSelectedIndex(int index) {
		mSelectedIndex = index;
		notifyDataSetChanged();
	}

    public void addDevice(DEVICE_ITEM device) {
        if(!connectedListData.checkExist(device.address)) {
        	connectedListData.addDevice(device);
            this.notifyDataSetChanged();
        }
    }

    public boolean checkExist(String addr) {
		return connectedListData.checkExist(addr);
	}
    
	public void setConnectState(String addr, boolean connect)
	{
		// Updates every entry whose address matches case-insensitively, refreshing once per match.
		for (DEVICE_ITEM item : connectedListData.connectList) {
			if (item.address.equalsIgnoreCase(addr)) {
				item.isConnected = connect;
				notifyDataSetChanged();
			}
		}
	}
	
    @Override
    public int getCount() {
        return connectedListData.getCountWithType(connectingType);
    }

    @Override
    public Object getItem(int i) {
         return connectedListData.getItemWithType(i, connectingType);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        View v = null;
        
		if (i == mSelectedIndex) {
			// 当前选择项
			v = mInflator.inflate(R.layout.ble_scan_item_selected, null);
			ImageButton button = v.findViewById(R.id.ibt_remove);
			if (button != null) {
				// The row position travels in the button tag and is read back when the button is
				// clicked.
				button.setTag(i);
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						int nIndex = (Integer) v.getTag();
						// Fetched before removal, since the device address is still needed for the
						// disconnect.
						DEVICE_ITEM device = connectedListData.getItemWithType(nIndex, connectingType);

						// 断开连接
						mainActivity.DisconnectDevice(device.address);

						// 从列表移除
						connectedListData.removeItemWithType(nIndex, connectingType);
						// The removed row was the selected one, so the selection is cleared.
						mSelectedIndex = -1;

						BleConnectedListAdapter.this.notifyDataSetChanged();
					}
				});
			}
		} else {
			v = mInflator.inflate(R.layout.ble_scan_item, null);
		}
        
    	TextView textView = v.findViewById(R.id.tv_name);
		DEVICE_ITEM deviceItem = connectedListData.getItemWithType(i, connectingType);
		String name = deviceItem.name;

		// A missing or empty name falls back to the unknown-device string.
		if (name != null && name.length() > 0)
			textView.setText(name);
		else
			textView.setText(R.string.unknown_device);
		
        return v;
    }
}
