/*
 * Enums for a lap's winning state and the channel value shown.
 */
package unnamed;

public interface LapDisplayTypes
{
	public enum WinningState
	{
		IsWinningUnknown,
		IsWinningEqual,
		IsWinningYes,
		IsWinningNo
	}

	public enum ChannelDisplayMode
	{
		ShowChannelTime,
		ShowChannelGap,
		ShowChannelDistance
	}
}
