package com.rensato.player.server;

/**
 * 类型管理类
 */
public interface Types {
    /**
	 * 命令类型.
	 */
	public static final String  CMD_TYPE = "cmd_type";
	/**
	 * 分类号.
	 */
	public static final String CMD_CLASSIFY_NO = "classify";
	/**
	 * 序号.
	 */
	public static final String CMD_SERIAL_NO = "serialNo";
	/**
	 * 文件索引.
	 */
	public static final String CMD_MOVIE_INDEX = "movieIndex";
	/**
	 * 文件分辨率.
	 */
	public static final String CMD_QUALITY = "quality";
	/**
	 * 是否删除文件.
	 */
	public static final String CMD_IS_REMOVE_FILE = "isFileRemove";
	/**
	 * 是否继续下载.
	 */
	public static final String CMD_IS_RESUME = "ISRESUME";
	/**
     * 传参键.
     */
	public static final String TYPES_PARAMETER = "parameter";

	/**
	 *command type 0
	 */
	public int CMD_TYPE_UNKNOW = 0;
	/**
	 * start task command 
	 */
	public int CMD_TYPE_START_TASK  = 1;
	/**
	 * resume task
	 */
	public int CMD_TYPE_RESUME_TASK  = 2;
	/**
	 * pause task
	 */
	public int CMD_TYPE_PAUSE_TASK  = 3;
	/**
	 * delete task.
	 */
	public int CMD_TYPE_DEELTE_TASK  = 4;

	
}
