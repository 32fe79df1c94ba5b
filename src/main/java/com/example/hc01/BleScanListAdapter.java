/*
 * Keeps the Bluetooth devices found during a scan in memory, one entry per address with addresses
 * compared case-insensitively, and renders them as list rows. The selected row uses a layout with
 * a remove button that drops that device from the list.
 */
package com.example.hc01;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;

public class BleScanListAdapter extends BaseAdapter{
    private LayoutInflater mInflator;
    /**
     * -1 means no row is selected; removeDevice and clear reset it, while addDevice leaves it
     * unchanged.
     */
    private int mSelectedIndex = -1;
    private ArrayList<BluetoothDevice> mLeDevices;
    
    public BleScanListAdapter(Context context) {
        super();
        mLeDevices = new ArrayList<BluetoothDevice>();
        mInflator = LayoutInflater.from(context);
    }
    
    public void setSelectedIndex(int index) {
		mSelectedIndex = index;
		notifyDataSetChanged();
	}

    public void addDevice(BluetoothDevice device) {
        boolean existed = false;
        // Linear search on each add; a device whose address is already listed is ignored and the
        // view is not refreshed.
        for(BluetoothDevice existDevice : mLeDevices){
            if (existDevice.getAddress().equalsIgnoreCase(device.getAddress())) {
                existed = true;
                break;
            }
        }
        if(!existed) {
            mLeDevices.add(device);
            this.notifyDataSetChanged();
        }
    }

    public boolean checkExist(String addr) {
		boolean bRet = false;
		for (BluetoothDevice device : mLeDevices) {
			if (device.getAddress().equalsIgnoreCase(addr)) {
				bRet = true;
				break;
			}
		}

		return bRet;
	}
    
    public BluetoothDevice getDevice(int position){
        return mLeDevices.get(position);
    }

    public void removeDevice(int index) {
		// The selection is cleared even when the index is out of range and nothing is removed.
		mSelectedIndex = -1;
		
        // Indices at or past the end of the list are ignored.
        if (index < mLeDevices.size()) {
            mLeDevices.remove(index);
            this.notifyDataSetChanged();
        }
    }

    public void clear() {
		mSelectedIndex = -1;
        mLeDevices.clear();
        this.notifyDataSetChanged();
    }
    
    @Override
    public int getCount() {
        return mLeDevices.size();
    }

    @Override
    public Object getItem(int i) {
         return mLeDevices.get(i);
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
				// The row position is stored in the button tag and read back in the click handler.
				button.setTag(i);
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						int nIndex = (Integer) v.getTag();

						// 从列表移除
						removeDevice(nIndex);

						// removeDevice refreshes only when it removes something, so this refresh
						// also shows the cleared selection when nothing was removed.
						BleScanListAdapter.this.notifyDataSetChanged();
					}
				});
			}
		} else {
			v = mInflator.inflate(R.layout.ble_scan_item, null);
		}
        
    	TextView textView = v.findViewById(R.id.tv_name);
        BluetoothDevice device = mLeDevices.get(i);
        
    	// A device with no name, or an empty one, is shown with the unknown-device string.
    	String deviceName = device.getName();
		if (deviceName != null && deviceName.length() > 0)
			textView.setText(deviceName);
		else
			textView.setText(R.string.unknown_device);
		
        return v;
    }
}
