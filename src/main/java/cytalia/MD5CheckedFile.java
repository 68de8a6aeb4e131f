package cytalia;

/**
 One entry of the checklist: a file's name and the MD5 checksum it is expected to have.
 */
public class MD5CheckedFile
{
    String filename;
    String checksum;
}
