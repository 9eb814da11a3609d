/*
 * Base for step callbacks: subclasses implement onStep and may call an optional Refresh hook set
 * through setRefresh.
 */
package com.ew.mmad.step;

/**
 * 处理每一次计步的监听器
 */
public abstract class StepListener {
	 public Refresh refresh;
     public Refresh getRefresh(){
    	return refresh; 
     }
     public void setRefresh(Refresh refresh){
    	 this.refresh=refresh;
     }
     
	public abstract void onStep();
	public abstract static class Refresh{
		public abstract void refresh();
	};
}
