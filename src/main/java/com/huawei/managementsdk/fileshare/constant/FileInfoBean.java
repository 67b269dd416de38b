/*
 * Describes one file offered for sharing, as sent to the other device in JSON through fastjson.
 * generateFromFile fills size, name, canonical path, media type and a thumbnail byte array from a
 * local file. The path is marked not to be serialized, so it stays on the sending side. The JSON
 * names fileSize, fileType, fileName and thumbnail are set on each getter and setter pair. The
 * Bitmap is held only for local display.
 */
package com.huawei.managementsdk.fileshare.constant;

import android.graphics.Bitmap;

import com.alibaba.fastjson.annotation.JSONField;
import com.huawei.managementsdk.common.FileThumbnailUtils;
import com.huawei.managementsdk.common.LogUtils;
import com.huawei.managementsdk.common.MediaFileUtils;

import java.io.File;
import java.io.IOException;

/**
 * 文件数据bean
 */
public class FileInfoBean {
    /**
     * 文件路径, 是指发送时文件路径.
     */
    @JSONField(serialize = false)
    private String mFilePath;

    /**
     * 文件大小
     */
    private long mFileSize;

    /**
     * 文件类型, 0是图片, 1是视频, -1是无效文件.
     */
    private int mFileType;

    /**
     * 文件名
     */
    private String mFileName;

    /**
     * 文件缩略图byte数组
     */
    private byte[] mThumbnailByte;

    /**
     * 缩略图bitmap, 仅记录发送时缩略图, 避免将缩略会显示到文件传输界面时被回收.
     */
    private Bitmap mThumbnailBitmap;
    private String mMd5;

    /**
     * Outside this class, the only way shown to get an instance is generateFromFile.
     */
    private FileInfoBean() {
    }

    /**
     * generateFromFile passes the invalid type here, so a bean whose path lookup fails stays at
     * -1.
     */
    private FileInfoBean(int fileType) {
        this.mFileType = fileType;
    }

    /**
     * 获取文件路径
     *
     * @return 文件路径
     */
    @JSONField(serialize = false)
    public String getFilePath() {
        return mFilePath;
    }

    /**
     * 设置文件路径
     *
     * @param filePath 文件路径
     */
    @JSONField(serialize = false)
    public void setFilePath(String filePath) {
        this.mFilePath = filePath;
    }

    /**
     * 获取文件大小
     *
     * @return 文件大小
     */
    @JSONField(name = "fileSize")
    public long getFileSize() {
        return mFileSize;
    }

    /**
     * 设置文件大小
     *
     * @param fileSize 文件大小
     */
    @JSONField(name = "fileSize")
    public void setFileSize(long fileSize) {
        this.mFileSize = fileSize;
    }

    /**
     * 获取文件类型
     *
     * @return 文件类型
     */
    @JSONField(name = "fileType")
    public int getFileType() {
        return mFileType;
    }

    /**
     * 设置文件类型
     *
     * @param fileType 文件类型
     */
    @JSONField(name = "fileType")
    public void setFileType(int fileType) {
        this.mFileType = fileType;
    }

    /**
     * 获取byte数组的缩略图
     *
     * @return 获取byte数组的缩略图
     */
    @JSONField(name = "thumbnail")
    public byte[] getThumbnail() {
        return mThumbnailByte;
    }

    /**
     * 设置缩略图
     *
     * @param thumbnail 获取byte数组的缩略图
     */
    @JSONField(name = "thumbnail")
    public void setThumbnail(byte[] thumbnail) {
        this.mThumbnailByte = thumbnail;
    }

    /**
     * 获取文件名
     *
     * @return 获取文件名
     */
    @JSONField(name = "fileName")
    public String getFileName() {
        return mFileName;
    }

    /**
     * 设置文件名
     *
     * @param fileName 文件名
     */
    @JSONField(name = "fileName")
    public void setFileName(String fileName) {
        this.mFileName = fileName;
    }

    /**
     * 获取缩略图bitmap
     *
     * @return bitmap
     */
    public Bitmap getThumbnailBitmap() {
        return mThumbnailBitmap;
    }

    /**
     * 设置缩略图bitmap
     * @param thumbnailBitmap 图片
     */
    public void setThumbnailBitmap(Bitmap thumbnailBitmap) {
        this.mThumbnailBitmap = thumbnailBitmap;
    }

    public String getMd5()
    {
        return mMd5;
    }

    public void setMd5(String md5)
    {
        mMd5 = md5;
    }

    /**
     * 通过文件参数生成文件信息bean
     *
     * @param file 文件
     * @return bean对像
     * */
    public static FileInfoBean generateFromFile(File file) {
        // A null file gives a null bean, not an empty one.
        if (file == null) {
            return null;
        }
        FileInfoBean fileInfoBean = new FileInfoBean(FileShareConstant.SEND_FILE_INVALID_TYPE);
        try {
            // getCanonicalPath is called before any setter, so if it throws an IOException the
            // returned bean has size 0, a null name and path, and type -1.
            String absolutePath = file.getCanonicalPath();
            // File.length() returns 0 for a file that does not exist, so a missing file is not
            // rejected here.
            fileInfoBean.setFileSize(file.length());
            fileInfoBean.setFileName(file.getName());
            fileInfoBean.setFilePath(absolutePath);
            int fileType = FileShareConstant.SEND_FILE_INVALID_TYPE;
            // The video check comes first, so a path both checks accept is sent as a video. For
            // example, a path ending in .mp4 gives type 1 with a video thumbnail.
            if (MediaFileUtils.isVideoFileType(absolutePath)) {
                fileType = FileShareConstant.SEND_FILE_VIDEO_TYPE;
                fileInfoBean.setThumbnail(FileThumbnailUtils.getVideoThumbnail(absolutePath, 1));
            } else if (MediaFileUtils.isImageFileType(absolutePath)) {
                fileType = FileShareConstant.SEND_FILE_PIC_TYPE;
                fileInfoBean.setThumbnail(FileThumbnailUtils.getImageThumbnail(absolutePath));
            }
            // The type is set last, so a file that is neither video nor image keeps -1 and gets no
            // thumbnail.
            fileInfoBean.setFileType(fileType);
        } catch (IOException e) {
            LogUtils.e(FileInfoBean.class.getSimpleName(), "generateFromFile io exception");
        }
        return fileInfoBean;
    }

    @Override
    public String toString() {
        // Logs only the thumbnail's length, not its bytes. It leaves out path, bitmap and md5.
        return "FileInfoBean{" + "mFileSize=" + mFileSize + ", mFileType=" + mFileType + ", mFileName='" + mFileName
                + '\'' + ", thumbnailByte len =" + (mThumbnailByte == null ? 0 : mThumbnailByte.length) + '}';
    }

}
