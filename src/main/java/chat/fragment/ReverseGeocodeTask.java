/*
 * Runs a reverse geocode for a pair of coordinates and shows a short place label on a
 * ProfileFragment. doInBackground builds the label from the first address found and checks that
 * the chosen name geocodes forward; onPostExecute writes the label to the fragment's city text,
 * reveals its map view and clears the fragment's profileTask.
 */
package chat.fragment;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.view.View;

import java.util.List;
import java.util.Locale;

import app.media.AsyncTaskBase;

// Reverse geocode async task
public class ReverseGeocodeTask extends AsyncTaskBase {
    
    public final ProfileFragment fragment;
    
    public ReverseGeocodeTask(ProfileFragment fragment, Context context) {
        super(context);
        this.fragment = fragment;
    }
    
    @Override
    public Object doInBackground(Object[] params) {
        // params must be a Double[] holding latitude then longitude; only one match is requested.
        Double[] coordinates = (Double[]) params;
        String city = null;
        try {
            String location = "";
            if(this.contextReference.get() != null) {
                Geocoder geocoder = new Geocoder(this.contextReference.get(), Locale.getDefault());
                
                List<Address> addresses = geocoder.getFromLocation(coordinates[0], coordinates[1], 1);
                if(addresses.size() > 0) {
                    List<Address> tmpAddresses;
                    
                    // The label starts from the locality, else the sub-admin area; an address with
                    // only an admin area or country name still passes but starts empty, and one
                    // with none of the four yields null.
                    if (addresses.get(0).getLocality() != null) {
                        tmpAddresses = geocoder.getFromLocationName(addresses.get(0).getLocality(), 1);
                        location = "" + addresses.get(0).getLocality();
                    } else if (addresses.get(0).getSubAdminArea() != null) {
                        tmpAddresses = geocoder.getFromLocationName(addresses.get(0).getSubAdminArea(), 1);
                        location = "" + addresses.get(0).getSubAdminArea();
                    } else if (addresses.get(0).getAdminArea() != null) {
                        tmpAddresses = geocoder.getFromLocationName(addresses.get(0).getAdminArea(), 1);
                    } else if (addresses.get(0).getCountryName() != null) {
                        tmpAddresses = geocoder.getFromLocationName(addresses.get(0).getCountryName(), 1);
                    } else {
                        // There is no useful information in the address...
                        return city;
                    }
                
                    // The admin area is added only when 5 characters or shorter, and the country
                    // code whenever present: locality Springfield, admin IL and code US give
                    // "Springfield, IL, US", while admin Illinois is skipped, giving "Springfield,
                    // US".
                    if(addresses.get(0).getAdminArea() != null && addresses.get(0).getAdminArea().length() <= 5) {
                        if(location.length() > 0) {
                            location += ", ";
                        }
                        
                        location += addresses.get(0).getAdminArea();
                    }
                    
                    if(addresses.get(0).getCountryCode() != null) {
                        if(location.length() > 0) {
                            location += ", ";
                        }
                        
                        location += addresses.get(0).getCountryCode();
                    }
    
                    // Throws when the name lookup found nothing, which drops the result
                    tmpAddresses.get(0).getLatitude();
                    tmpAddresses.get(0).getLongitude();
                } else {
                    return city;
                }
            }
            // Also reached when the context is gone, so the result is then an empty string rather
            // than null.
            city = location;
        } catch(Exception e) {
            e.printStackTrace();
        }
        return city;
    }
    
    @Override
    public void onPostExecute(Object result) {
        String city = (String) result;
        
        // Only a non-null label with the fragment still attached is shown; profileTask is cleared
        // whatever the result.
        if(city != null && fragment.getActivity() != null) {
            if(fragment.cityText != null) {
                fragment.cityText.setText(city);
            }
            
            if(fragment.mapView != null) {
                fragment.mapView.setVisibility(View.VISIBLE);
            }
        }
        
        this.fragment.profileTask = null;
    }
}
