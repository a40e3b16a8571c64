package com.caltavo.weather.forecast.radar.pro.adapters;

import android.os.Parcelable;
import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.caltavo.weather.forecast.radar.pro.fragments.WeatherHomeFragment;
import com.caltavo.weather.forecast.radar.pro.models.location.Address;

import java.util.ArrayList;

/**
 * Pages wrap around. With more than one address, two extra pages are added: page 0 repeats the
 * last address and page size + 1 repeats the first. With 3 addresses there are 5 pages, mapping to
 * addresses 2, 0, 1, 2, 0.
 */
public class WeatherPagerAdapter extends FragmentStatePagerAdapter{

    private ArrayList<Address> addresses = new ArrayList<>();
    SparseArray<Fragment> fragments= new SparseArray<>();
    /** The page the pager shows. */
    private int primaryPosition = 0;

    public WeatherPagerAdapter(FragmentManager fm,ArrayList<Address> addresses){
        super(fm);
        this.addresses = addresses;
        // A null list is replaced with an empty one, so later size calls have a list to work on.
        if(this.addresses == null){
            this.addresses= new ArrayList<>();
        }
        resetFragmentCache();
    }

    private void resetFragmentCache(){
        fragments.clear();
        int count = addresses.size();
        // One slot per page, including the two mirror pages, so the cache is keyed by page index,
        // not by address index.
        if(count > 1)count +=2;
        for(int i=0;i<count;i++){
            fragments.put(i,null);
        }
    }

    @Override
    public Fragment getItem(int i) {
        int realPos = getRealPosition(i);
        // Each fragment is built once per page index and then reused. Page 1, the first address,
        // is the only one built with false.
        if(fragments.get(i) == null){
            if(i!=1){
                fragments.put(i,WeatherHomeFragment.newInstance(addresses.get(realPos),true,realPos));
            }else{
                fragments.put(i,WeatherHomeFragment.newInstance(addresses.get(realPos),false,realPos));
            }
        }
        return fragments.get(i);
    }

    // the first page shows the last address and the page after the last shows the first one
    public int getRealPosition(int position){
        int size = addresses.size();
        int realPos = 0;
        if(position == 0){
            realPos = size -1;
        }else if(position == size+1){
            realPos = 0;
        }else{
            realPos = position-1;
        }
        return realPos;
    }

    @Override
    public int getCount() {
        int size = addresses.size();
        // A single address gets one page and no mirrors; no addresses gives zero pages.
        if(size > 1){
            size += 2;
        }
        return size;
    }

    @Override
    public Parcelable saveState() {
        return null;
    }

    public void refreshPage(int position){
        int size = addresses.size();
        int realPos = 0;
        boolean shouldUpdate = false;
        if(position == 0){
            // A single address has page 0 as its only page, not a mirror.
            shouldUpdate = size == 1;
            realPos = size-1;
        }else if(position == size+1){
            realPos = 0;
        }else{
            shouldUpdate = true;
            realPos = position-1;
        }

        // Only real pages (1 to size, or page 0 when it is the only one) are updated; the two
        // mirror pages are skipped. true is passed only for the first address.
        if(fragments.get(position) != null && shouldUpdate){
            ((WeatherHomeFragment)fragments.get(position)).updateAddress(addresses.get(realPos),realPos == 0);
            ((WeatherHomeFragment)fragments.get(position)).showAds();
        }
    }

    public void setPageAddress(int pos){
        int size = addresses.size();
        int realPos = 0;
        if(pos == 0){
            realPos = size -1;
        }else if(pos == size+1){
            realPos = 0;
        }else{
            realPos = pos-1;
        }
        // Unlike refreshPage, this updates the mirror pages too. With 3 addresses, pages 1 and 4
        // both pass true.
        if(fragments.get(pos) != null){
            ((WeatherHomeFragment)fragments.get(pos)).updateAddress(addresses.get(realPos),realPos == 0);
        }
    }
    /**
     * The shared address list changed: the page count follows it and the page shown gets the
     * address now at its position; the other pages get theirs when they are shown.
     */
    public void refreshAll(){
        notifyDataSetChanged();
        if(primaryPosition < getCount()){
            setPageAddress(primaryPosition);
        }
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object){
        super.setPrimaryItem(container, position, object);
        primaryPosition = position;
    }

    /**
     * Loads the page's weather again: from the cache while it is fresh, else from the network.
     */
    public void reloadPage(int position){
        setPageAddress(position);
    }

    public Fragment getFragment(int position){
        return fragments.get(position);
    }

    /**
     * Number of addresses, without the mirror pages.
     */
    public int getRealCount(){
        if(addresses == null) return 0;
        return addresses.size();
    }
    public void refreshInnerPage(int position){
        int size = addresses.size();
        boolean shouldUpdate = false;
        if(position == 0){
            shouldUpdate = size == 1;
        }else if(position == size+1){
        }else{
            shouldUpdate = true;
        }

        // Ads are shown only on real pages, never on the mirror pages.
        if(fragments.get(position) != null && shouldUpdate){
            ((WeatherHomeFragment)fragments.get(position)).showAds();
        }
    }

}
