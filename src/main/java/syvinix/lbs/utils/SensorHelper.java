/*
 * Keeps a sliding window of the last 20 acceleration magnitudes. Posture is classified from how
 * often the window crosses a threshold, and a fall from the spread between its smallest and
 * largest values. AddData feeds samples in, and postureRecognition and fallDetection both write
 * curr_state.
 */
package syvinix.lbs.utils;

import android.content.Context;
import android.os.Handler;

public class SensorHelper {
	public int BUFF_SIZE = 20;
	public double[] window = new double[BUFF_SIZE];
	public double sigma = 0.5;
	public double th = 10;
	public double th1 = 5; //for static
	public double th2 = 3.5; //for walking
	public String curr_state;
	public String prev_state;
	public double a_norm;
	public double ax, ay, az;
	
	private String TAG = "SensorHelper";
	
	Context mContext;
	
	public SensorHelper(){}
	
	public SensorHelper(Context context){
		mContext = context;
	}
	
	public void AddData(double x, double y, double z) {
		a_norm = Math.sqrt(x*x + y*y + z*z);
		for(int i = 0; i <= BUFF_SIZE - 2; i++) {
			window[i] = window[i + 1];
		}
		window[BUFF_SIZE - 1] = a_norm;
	}
	
	private int compute_zrc(double winnew[]) {
		int zrc = 0;
		for (int i = 1; i <= BUFF_SIZE -1; i++)
		{
			// Counts downward crossings of th+sigma (10.5): consecutive values 11 then 10 count
			// once, while values staying on one side do not.
			if (winnew[i] - th < sigma && winnew[i - 1]- th > sigma)
				zrc += 1;
		}
		
		return zrc;
	}

	public void postureRecognition(double winnew[], double ay) {
		int zrc = compute_zrc(winnew);
		
		if (zrc == 0) {
			if (Math.abs(ay) < th1)
				curr_state = "sitting";
			else
				curr_state = "standing";
		}
		else {
			// With th2 at 3.5, four or more crossings mean walking and one to three give "none".
			if (zrc > th2) {
				curr_state = "walking";
			}
			else
				curr_state = "none";
		}
	}
	
	public void SendResult(String curr, String prev, Runnable send){
		if (!prev.equalsIgnoreCase(curr)){
			// new Handler() binds to the calling thread's Looper, so this must run on a thread
			// that has one.
			Handler h = new Handler();
			h.post(send);
		}
	}

	public void fallDetection() {
		double[] minmax = SetMinMax();
		double g = 9.80665f;
		
		// Impact threshold
		double impactThreshold = Preferences.GetImpactDetectionCategory(mContext);
		boolean fall = ((minmax[1] - minmax[0]) > (impactThreshold*g));
		if (fall) {
			curr_state = "fall";
		}
	}

	public double[] SetMinMax() {
		double[] minmax = new double[2];
		// Slots not yet filled still hold 0. Until 20 samples arrive, the minimum is 0 and the
		// spread equals the maximum.
		minmax[0] = 1000;
		minmax[1] = 0;
		for (double win : window) {
			if (win < minmax[0])
				minmax[0] = win;
			if (win > minmax[1])
				minmax[1] = win;
		}
		
		return minmax;
	}
}
