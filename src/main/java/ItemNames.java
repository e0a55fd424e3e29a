/**
 * Holds two parallel tables of eight entries each: fragmentNames[i] and fragmentDescriptions[i]
 * belong to the same fragment, so both tables must keep the same order and length.
 */
public final class ItemNames {

    
    static String[] fragmentNames = new String[]{"Rồng","Ngọa Hổ","Chi phí","Kim Cương","Hồi Huyết","Hồi Nộ Khí","Cuồng Phong","Thiên Lôi"};
    static String[] fragmentDescriptions = new String[]{"Các trang còn thiếu của Rồng","Các trang còn thiếu của Ngọa Hổ","Đặt những trang còn thiếu vào vị trí","Các trang còn thiếu của Kim Cương","Các trang còn thiếu của Hồi Huyết","Các trang còn thiếu của Hồi Nộ Khí","Các trang còn thiếu của Cuồng Phong","Các trang còn thiếu của Thiên Lôi"};
}
