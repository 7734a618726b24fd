/*
 * Turns a list of RealmPlace objects into rows of the resto_simple_row_view layout, one row per
 * place. Each row shows the place's name, its address joined with its city, its dish photo count
 * and its distance. getView builds a ViewHolder once, when a row is first inflated, and stores it
 * in the view's tag so recycled rows skip findViewById. Every call then rebinds all four text
 * fields from the place at that position.
 */
package com.telsanex.foodreporter.ui.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.telsanex.android.ui.activity.VolleyBaseActivity;
import com.telsanex.android.utils.StringUtils;
import com.telsanex.foodreporter.R;
import com.telsanex.foodreporter.datas.beans.RealmPlace;

import io.realm.RealmList;

public class ListPlaceSimpleAdapter extends ArrayAdapter<RealmPlace> {
	/**
	 * Typed as VolleyBaseActivity rather than a plain Context because getView takes its
	 * LayoutInflater from it.
	 */
	private final VolleyBaseActivity context;
    
    public ListPlaceSimpleAdapter(VolleyBaseActivity context, RealmList<RealmPlace> list) {
        super(context, R.layout.resto_simple_row_view, list);
        this.context = context;      
    }
    
    @Override 
    public View getView(int position, View convertView, ViewGroup parent) {
    	// Only a new row is inflated and given a holder. A recycled convertView already carries
    	// its holder in its tag, which is read back just below.
    	if (convertView == null) {
	        LayoutInflater inflater = context.getLayoutInflater();
	        convertView = inflater.inflate(R.layout.resto_simple_row_view, null);
	        
	        final ViewHolder viewHolder = new ViewHolder();
	        convertView.setTag(viewHolder);
	        
	        viewHolder.name = (TextView) convertView.findViewById(R.id.tv_name);
	        viewHolder.location = (TextView) convertView.findViewById(R.id.tv_location);
	        viewHolder.pics = (TextView) convertView.findViewById(R.id.tv_pics);
	        viewHolder.distance = (TextView) convertView.findViewById(R.id.tv_distance);
    	} 
    	ViewHolder holder = (ViewHolder) convertView.getTag();
    	
    	RealmPlace place = getItem(position);  
		String address = place.getAddress();
		String city = place.getCity();
		
		// Address and city are joined with a comma only when both are non-empty, so "1 Main St"
		// and "Springfield" give "1 Main St, Springfield". With an empty address the city alone is
		// shown, and with an empty city the address is left unchanged.
		if (!StringUtils.isEmpty(address)) {
			if (!StringUtils.isEmpty(city)) {
				address = address+ ", "+city;
			} 
		} else {
			address = city;
		}

		holder.name.setText(place.getName());
		holder.location.setText(address);
		holder.pics.setText("- "+place.getCountDishes()+" photos");
		
		// The int cast truncates toward zero, so any distance under 1 km gives 0 and is shown in
		// whole metres instead: 0.456 km shows "456m", while 2.9 km shows "2km", not 3.
		int distanceRounded = (int) place.getDistanceInKm();
		if (distanceRounded == 0) {
			holder.distance.setText(((int) (place.getDistanceInKm() * 1000))+"m");
		} else {
			holder.distance.setText(distanceRounded+"km");
		}
		
        return convertView;
    }  
       
    static class ViewHolder {
    	public TextView name;
    	public TextView location;
    	public TextView distance;
    	public TextView pics;
    }
    
    private double distFrom(float lat1, float lng1, float lat2, float lng2) {
        double earthRadius = 6371000 ; //meters
        double dLat = Math.toRadians(lat2-lat1);
        double dLng = Math.toRadians(lng2-lng1);
        double a = Math.sin(dLat/2) * Math.sin(dLat/2) +
                   Math.sin(dLng/2) * Math.sin(dLng/2) * Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2));
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
        double dist = earthRadius * c;   
        return (double) Math.round(dist*10)/10;

    } 
}
