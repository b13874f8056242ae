/*
 * Copies the "dataId", "dataType" and "dataCate" intent extras into the fields of the
 * BookListDetailActivity given as target. The two int fields keep their current values when their
 * extra is absent.
 */
package com.dalvorio.discuss.shuhuang.shudan;

import com.alibaba.android.arouter.facade.service.SerializationService;
import com.alibaba.android.arouter.facade.template.ISyringe;
import com.alibaba.android.arouter.launcher.ARouter;

public class BookListDetailActivity$$ARouter$$Autowired implements ISyringe {
  private SerializationService serializationService;

  @Override
  public void inject(Object target) {
    serializationService = ARouter.getInstance().navigation(SerializationService.class);
    BookListDetailActivity substitute = (BookListDetailActivity)target;
    substitute.dataId = substitute.getIntent().getStringExtra("dataId");
    substitute.dataType = substitute.getIntent().getIntExtra("dataType", substitute.dataType);
    substitute.dataCate = substitute.getIntent().getIntExtra("dataCate", substitute.dataCate);
  }
}
