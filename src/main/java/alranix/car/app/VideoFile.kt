/*
 * Pairs a named video file with a thumbnail path derived from the video path, and compares two
 * files by name alone.
 */
package alranix.car.app

class VideoFile(private val name: String, val videoPath: String, path: String = videoPath) {
    var thumbnailPath: String = path
        private set

    init {
        // Replaces the last four characters with ".jpg", so "a/clip.mp4" gives "a/clip.jpg"; the
        // path argument is overwritten, and a videoPath shorter than four characters throws.
        thumbnailPath = "${videoPath.substring(0, videoPath.length - 4)}.jpg"
    }

    override fun equals(obj: Any?): Boolean {
        if (this === obj) {
            return true
        }
        if (obj == null) {
            return false
        }
        if (javaClass != obj.javaClass) {
            return false
        }
        val other = obj as VideoFile
        if (name != other.name) {
            return false
        }
        return true
    }

    override fun hashCode(): Int {
        // Only the name, as equals compares only the name.
        return 31 * name.hashCode()
    }

    override fun toString(): String {
        return "name='$name'"
    }
}
