package com.dordevan.utils.camera;

import android.hardware.Camera.Size;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CameraUtils
{
	
	/**
	 * Given the supported preview sizes, a width and height, this determines the optimal size
	 * to use for the preview. We try to get the size that is closest to the given width and height.
	 * 
	 * @param sizes Supported preview sizes
	 * @return The optimal size of the preview
	 */
	public static Size getOptimalPreviewSize(List<Size> sizes, int width, int height)
	{
		
		// Sort ascending order by width
		Collections.sort(sizes, new Comparator<Size>(){ public int compare(Size a, Size b) {
			// The sort reorders the caller's list in place. An empty list makes sizes.get(0)
			// throw.
			return a.width > b.width ? 1 : a.width < b.width ? -1 : 0;
		}});
		
        // Default the optimal size as the smallest size on the list
        Size optimalSize = sizes.get(0);
		
        // Loop through the sorted list to find the largest size that fits
        // in the given width + height constraints
        for (Size size : sizes)
        {
			// If no size fits within width and height, the smallest-width size is returned even
			// though it is larger than asked.
			if (size.width > width || size.height > height)
				continue;
			// A size replaces the current pick when either dimension is larger. For a 800x600
			// limit with 640x480 and 800x480, the pick is 800x480.
			if (size.width > optimalSize.width || size.height > optimalSize.height)
				optimalSize = size;
		}
		
		return optimalSize;
	}
	
	/**
	 * Given the supported picture sizes, this determines the optimal size
	 * to use for the picture. We try to get a small size that is still at least 720x480.
	 * 
	 * @param sizes Supported picture sizes
	 * @return The optimal size for the constraints
	 */
	public static Size getOptimalPictureSize(List<Size> sizes, int width, int height)
	{
		
        // Default the optimal size as the first size on the list
        Size optimalSize = sizes.get(0);
		
        // Loop through the list to find a smaller size that is at least 720x480
        for (Size size : sizes)
        {
        	
        	// Size has to be at least 720x480 !!!
			if (size.width < 720 || size.height < 480)
				continue;
			
			// A size replaces the current pick when the pick is under 720x480 or either dimension
			// is smaller. With 1280x720 first and then 720x480, the pick is 720x480.
			if (optimalSize.width < 720 || optimalSize.height < 480
					|| size.width < optimalSize.width || size.height < optimalSize.height)
				optimalSize = size;
		}
		
		return optimalSize;
	}
	
}
