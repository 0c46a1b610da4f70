/*
 * Fixed-capacity history of (x, y) samples. When it is full, adding drops the oldest point by
 * shifting the others down. Indices may be negative to count back from the newest point. The class
 * offers three-point smoothing and average slopes between points. With forceIncreasingX, a
 * repeated x averages its y into the last point, and a smaller x is moved just past the last one.
 */
package com.ralreria.math;

public class Graph {

    private static final String TAG = "Graph";
    int maxPoints;
    double x_array[];
    double y_array[];
    int totalPoints;
    public boolean forceIncreasingX = false;
    public double EPSILON = 0.001;
    
    public Graph() {
        this(32);
    }
    
    public Graph(int max_points) {
        maxPoints = max_points;
        totalPoints = 0;
        x_array = new double[maxPoints];
        y_array = new double[maxPoints];
    }

    public int getRecordedPoints(){
    	return totalPoints;
    }
    
    public void add(double x, double y) {
        if (this.forceIncreasingX && totalPoints > 0) {
	        if (this.x_array[totalPoints-1] == x) {
	        	// do not add duplicates
	        	// or rather, average the two and modify the last point
	        	this.y_array[totalPoints-1] = (this.y_array[totalPoints-1] + y) * 0.5;
	        	return;
	        } else if (this.x_array[totalPoints-1] > x) {
	        	double delta = this.x_array[totalPoints-1] - x;
	            try {
	                throw new RuntimeException("you are puting smaller x than before " + this.x_array[totalPoints-1] + " > " + x + " e = " + delta);	
	            } catch (RuntimeException e) {
	            	// A decreasing x is placed EPSILON after the last x, so last 5.0 and new 4.0
	            	// store 5.001.
	            	x = this.x_array[totalPoints-1]+this.EPSILON;
	            }
	        }
        }

        // Once full, each add costs a shift of every stored point, and the newest always lands at
        // index maxPoints-1.
        if (totalPoints == maxPoints) {
            downShift();
        }

        this.x_array[totalPoints] = x;
        this.y_array[totalPoints] = y;

        totalPoints++;
    }
    
    /**
     * Weights the point by 0.5 and each neighbour by 0.25; the first and last points come back
     * unsmoothed. x values 1, 2, 4 give 0.5*2 + 0.25*1 + 0.25*4 = 2.25 at index 1. An index of -1
     * means the last point.
     */
    public double getSmoothedX(int i) {
    	if (i < 0) i += totalPoints;
    	if (i == 0 || i == totalPoints - 1) return this.x_array[i];
    	return this.x_array[i] * 0.5 + this.x_array[i-1] * 0.25 + this.x_array[i+1] * 0.25;
    }
    
    public double getSmoothedY(int i) {
    	if (i < 0) i += totalPoints;
    	if (i == 0 || i == totalPoints - 1) return this.y_array[i];
    	return this.y_array[i] * 0.5 + this.y_array[i-1] * 0.25 + this.y_array[i+1] * 0.25;
    }
    
    public double getX(int i) {
    	if (i < 0) i = totalPoints + i;
    	return x_array[i];
    }
    
    public double getY(int i) {
    	if (i < 0) i = totalPoints + i;
    	return y_array[i];
    }
    
    /**
     * Slope from the first point to the last, or 0 with fewer than two points. Equal first and
     * last x yield an infinite or NaN result through double division.
     */
    public double getAverageSpeedAllTime() {
        if (totalPoints <= 1)
            return 0.0;
        else {
        	final double start_x = x_array[0];
            return ((y_array[totalPoints-1] - y_array[0]) / (x_array[totalPoints-1] - start_x));
        }
    }
    
    /**
     * get the average slope from the start up to (not including) the first entry whose x reaches last_x;
     * a negative last_x is taken relative to the last recorded x
     */
    public double getAverageSpeed( double last_x ) {
    	// A negative last_x is relative to the newest x, which requires at least one point: newest
    	// 10 with -3 gives 7. The slope then ends at the point before the first x at or above that
    	// value. It is 0 if that point is the first, or if no x reaches the value.
    	if( last_x < 0 )
    		last_x += x_array[totalPoints-1];
    	int i;
    	for(i=0; i<totalPoints; i++){
    		if( x_array[i] >= last_x ) {
    			if (i <= 1)
    				return (0.0);
    			final double start_x = x_array[0];
    			final int end = i - 1;
    			return ((y_array[end] - y_array[0]) / (x_array[end] - start_x));
    		}
    	}
    	return(0);
    }
    
    void dump() {
    }
    
    /**
     * Moves every point one slot toward the start, discarding index 0.
     */
    void downShift() {
        for (int i = 0; i < totalPoints-1; ++i) {
            x_array[i] = x_array[i + 1];
            y_array[i] = y_array[i + 1];
        }
        totalPoints--;
    }

    /**
     * Only resets the count; old values stay in the arrays until overwritten.
     */
    public void clear() {
        totalPoints = 0;
    }
}
