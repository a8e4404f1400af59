/*
 * Callback that receives a UI command ID together with an object and two integer parameters.
 */
package kr.co.dalrino.starg.global;

public interface UICommandIntf {
	
	public void onUICommand(int commandID, Object obj, int param1, int param2);
	
}
